package com.calravik.retail.android.internal.j;

/**
 * Controls a tracker's interval, listener, enabled state and lifecycle.
 */
public interface TrackingControl
{
    /**
     * Set the interval between checks.
     *
     * @param intervalMillis Interval between checks.
     */
    void setInterval(long intervalMillis);

    /**
     * Sets the listener that is notified of enter and exit events.
     * @param listener Listener to be notified
     */
    void setListener(ListenerGroup listener);

    void setEnabled(boolean enabled);

    void start();
    void stop();
}
