package com.calravik.retail.android.internal.j;

import com.calravik.retail.android.internal.ReceiverCallback;

/**
 * Starts tracking. setTracker supplies the notifier that fired triggers are reported to.
 */
public interface TrackerController
{
    /**
     * Starts with the given priority.
     */
    void startWithPriority(int priority, ReceiverCallback callback);

    /**
     * Starts with the default priority.
     */
    void stop(ReceiverCallback callback);

    /**
     * Set listening class.
     */
    void setTracker(TriggerNotifier listener);
}
