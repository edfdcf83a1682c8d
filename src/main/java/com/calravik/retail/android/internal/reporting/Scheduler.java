/*
 * Contract for creating tasks identified by a tag string and for posting runnables to run.
 */
package com.calravik.retail.android.internal.reporting;

public interface Scheduler {
    interface Task {
        void execute();
    }

    Task createTask(final String tag);

    void post(Runnable runnable);
}
