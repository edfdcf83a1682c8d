/*
 * A WorkManager job that turns a scheduled run into a broadcast. It reads the "work-name" input,
 * sends a work-trigger intent carrying that name to PlotBroadcastHandler, and reports success once
 * the dispatch returns.
 */
package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.calravik.retail.android.internal.util.PlotLog;

/**
 * Internal, do not touch.
 */
public final class PlotWorker extends Worker {
    public PlotWorker(final Context context, final WorkerParameters params) {
        super(context, params);
    }

    @Override
    public final Result doWork() {
        try {
            final String workName = getInputData().getString("work-name");
            final Intent intent = new Intent("com.calravik.work-trigger", null, getApplicationContext(), PlotBroadcastHandler.class);
            // If the input has no work name, the extra is sent as null.
            intent.putExtra("extra-work-name", workName);

            BroadcastDispatcher.dispatch("TaskService", getApplicationContext(), intent);

            return Result.success();
        } catch (final Exception e) {
            PlotLog.logError(getApplicationContext(), "TaskService", "Failed to run scheduled task", e);

            // Any exception is logged and reported as a failure, so WorkManager does not retry
            // this run.
            return Result.failure();
        }
    }
}
