package com.calravik.retail.android.internal;

import com.calravik.retail.android.internal.reporting.Clearable;

/**
 * Runs Clearable tasks one after another on the SDK's worker thread: now, queued behind the current work, after
 * a delay in milliseconds, or not at all once cancelled.
 */
public interface TaskQueue {
    void schedule(Clearable task);
    void enqueue(Clearable task);
    /**
     * The delay is an int of milliseconds, so it can be at most about 24.8 days.
     */
    void scheduleDelayed(Clearable task, int delay);
    void cancel(Clearable task);
}
