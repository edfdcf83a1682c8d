/*
 * Completion listener for the activity transition registration that
 * ActivityDetectionHandler.handleRegionEvent starts. It releases the callback counter and logs
 * success or the failure reason against the given result.
 */
package com.calravik.retail.android.internal.location;

import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.ValueConsumer;

final class TransitionRegisterListener implements ValueConsumer<Task<Void>> {
    final ActivityDetectionHandler handler;
    final ReceiverCallback callback;
    final Option<PlotContext> result;

    TransitionRegisterListener(ActivityDetectionHandler handler, ReceiverCallback callback, Option<PlotContext> result) {
        this.handler = handler;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void accept(Task<Void> task) {
        // Decrements before anything else, balancing the increment made before the task started,
        // whatever the outcome.
        callback.decrement("BasicActivityDetectionService");
        if (task.isSuccessful()) {
            PlotLog.logDebug(handler.context,
                         result,
                         "BasicActivityDetectionService",
                         "Successfully registered for transition updates");
        } else {
            // Logs "Unknown" when a failed task carries no exception.
            PlotLog.logDebug(handler.context,
                         result,
                         "BasicActivityDetectionService",
                         "Failed registering for transition updates with reason: %s",
                         task.getException() != null ? task.getException().getMessage() : "Unknown");
        }
    }
}
