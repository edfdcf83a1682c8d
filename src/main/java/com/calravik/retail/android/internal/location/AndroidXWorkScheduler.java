/*
 * Schedules PlotWorker jobs with WorkManager under unique names that all share one tag. It also
 * turns the work-trigger broadcasts back into listener calls. start enqueues three periodic jobs,
 * and any job already present is kept. setInterval and setEnabled replace or cancel one-time jobs
 * for the dwell check and the data-update retry. Each enqueue or cancel passes its Operation
 * result to threadRunner, and failures are logged. dispatch maps a work name to notifyExit or
 * notifyEnter on the inherited listener and stores the dispatcher result, while the initialize
 * action runs start again.
 */
package com.calravik.retail.android.internal.location;

import android.content.Context;
import android.content.Intent;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.calravik.retail.android.PlotWorker;
import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.ReceiverRegistry;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.j.TriggerListenerHolder;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.reporting.ResultDispatcher;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.ValueConsumer;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

public final class AndroidXWorkScheduler extends TriggerListenerHolder implements ReceiverRegistry {
    private static final String TAG = "AndroidXWorkScheduler";

    /**
     * Every request carries this tag, so stop cancels periodic and one-time jobs together.
     */
    private static final String TAG_PLOT_WORK = "plotwork";

    private static final String ACTION_INITIALIZE = "com.calravik.work-initialize";
    private static final String ACTION_TRIGGER = "com.calravik.work-trigger";

    final Context context;
    private final Preferences settings;
    private final ResultDispatcher dispatcher;
    private final GoogleThreadRunner threadRunner;

    public AndroidXWorkScheduler(Context context, Preferences settings, ResultDispatcher dispatcher, GoogleThreadRunner threadRunner) {
        this.context = context;
        this.settings = settings;
        this.dispatcher = dispatcher;
        this.threadRunner = threadRunner;
    }

    @Override
    public void start() {
        WorkManager workManager = WorkManager.getInstance();

        // update data every 3 hours with 30 minutes flex, only on unmetered networks while charging
        enqueuePeriodic(workManager, 3 * 3600L, 1800L, NetworkType.UNMETERED, true, "Plot-Efficient-Dataupdate");

        // The fallback is also re-enqueued from dispatch, and KEEP leaves an existing schedule
        // running unchanged.
        enqueueFallback(workManager);

        // refresh every hour with 10 minutes flex
        enqueuePeriodic(workManager, 3600L, 600L, NetworkType.NOT_REQUIRED, false, "Plot-Refresh");
    }

    @Override
    public void stop() {
        WorkManager.getInstance().cancelAllWorkByTag(TAG_PLOT_WORK);
    }

    /**
     * Exceptions from WorkManager are logged and swallowed, so callers of setInterval and
     * setEnabled never see them.
     */
    private void cancelWork(String name) {
        try {
            WorkManager workManager = WorkManager.getInstance();

            Operation operation = workManager.cancelUniqueWork(name);

            observeResult(operation, name);
        } catch (Exception e) {
            PlotLog.logError(context, TAG, "Failed to cancel task", e);
        }
    }

    @Override
    public void setInterval(long intervalDwell) {
        // Zero or a negative interval cancels the dwell check instead of scheduling it.
        if (intervalDwell <= 0L) {
            cancelWork("Plot-Dwell-Check");
        } else {
            WorkManager workManager = WorkManager.getInstance();
            // REPLACE restarts the delay on every call, so an interval of 900 runs the check 900
            // seconds after the latest call.
            enqueueOneTime(workManager, intervalDwell, NetworkType.NOT_REQUIRED, "Plot-Dwell-Check");
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (!enabled) {
            cancelWork("Plot-Retry-Dataupdate");
        } else {
            // The delay is the failure count times 60 seconds. A count of 0 runs the retry at
            // once, and a count of 3 waits 180 seconds. dispatch raises the count on each retry
            // run.
            int retryInterval = settings.getNotificationFailureCount().getOrDefault(0) * 60;
            WorkManager workManager = WorkManager.getInstance();
            enqueueOneTime(workManager, retryInterval, NetworkType.CONNECTED, "Plot-Retry-Dataupdate");
        }
    }

    private void enqueueOneTime(WorkManager workManager, long delay, NetworkType networkType, String name) {
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(PlotWorker.class);

        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(networkType).setRequiresCharging(false).build();
        builder.setConstraints(constraints);

        // The delay is measured in seconds, as are the periodic interval and flex.
        builder.setInitialDelay(delay, TimeUnit.SECONDS);
        builder.addTag(TAG_PLOT_WORK);

        // The job name travels with the request as input data.
        Data workData = new Data.Builder().putString("work-name", name).build();
        builder.setInputData(workData);

        // REPLACE drops any pending job with the same name, so only the newest delay applies.
        Operation operation = workManager.enqueueUniqueWork(name, ExistingWorkPolicy.REPLACE, builder.build());

        observeResult(operation, name);
    }

    private void enqueueFallback(WorkManager workManager) {
        // update data, every 8 hours, 30 minutes flex
        enqueuePeriodic(workManager, 8 * 3600L, 1800L, NetworkType.CONNECTED, false, "Plot-Fallback-Dataupdate");
    }

    private void enqueuePeriodic(WorkManager workManager, long intervalTime, long flexTime, NetworkType networkType, boolean charging, String name) {
        PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(PlotWorker.class, intervalTime, TimeUnit.SECONDS, flexTime, TimeUnit.SECONDS);

        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(networkType).setRequiresCharging(charging).build();
        builder.setConstraints(constraints);
        builder.addTag(TAG_PLOT_WORK);

        Data workData = new Data.Builder().putString("work-name", name).build();
        builder.setInputData(workData);

        // KEEP leaves an already-enqueued periodic job untouched, including its old interval and
        // constraints.
        Operation operation = workManager.enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.KEEP, builder.build());

        observeResult(operation, name);
    }

    /**
     * threadRunner delivers the result future, and get() throws when the operation failed, which
     * is logged along with the job name.
     */
    private void observeResult(Operation operation, final String name) {
        threadRunner.runFuture(operation.getResult(), new ValueConsumer<ListenableFuture<Operation.State.SUCCESS>>() {
            @Override
            public void accept(final ListenableFuture<Operation.State.SUCCESS> success) {
                try {
                    success.get();
                } catch (Exception e) {
                    PlotLog.logError(context, TAG, "Failed to register for: " + name, e);
                }
            }
        });
    }

    @Override
    public Collection<String> getActions() {
        return Arrays.asList(ACTION_TRIGGER, ACTION_INITIALIZE);
    }

    @Override
    public void dispatch(Intent intent, ReceiverCallback receiverCallback) {
        if (ACTION_TRIGGER.equals(intent.getAction())) {
            // If the extra is absent, name is null, no branch matches, and only storeResult runs.
            String name = intent.getStringExtra("extra-work-name");
            Option<PlotContext> contextOption = dispatcher.findResult(TriggerType2.TRIGGER_JOB, getClass());

            PlotLog.logDebug(context, contextOption, TAG, "Starting in background for task: %s", name);

            // The count is raised before the listener runs, so the next retry scheduled through
            // setEnabled waits 60 seconds longer.
            if ("Plot-Retry-Dataupdate".equals(name)) {
                int currentCount = settings.getNotificationFailureCount().getOrDefault(0);
                settings.setNotificationFailureCount(currentCount + 1);
            }

            if ("Plot-Efficient-Dataupdate".equals(name)
                    || "Plot-Fallback-Dataupdate".equals(name)
                    || "Plot-Retry-Dataupdate".equals(name)) {
                // Every data-update job reports as an exit and then re-enqueues the fallback.
                // Because of KEEP, the fallback's running schedule is not reset.
                listener.notifyExit(receiverCallback, contextOption);

                WorkManager workManager = WorkManager.getInstance();
                enqueueFallback(workManager);
            } else if ("Plot-Refresh".equals(name)) {
                listener.notifyEnter(receiverCallback, contextOption);
            } else if ("Plot-Dwell-Check".equals(name)) {
                listener.notifyEnter(receiverCallback, contextOption);
            }

            // The result is stored for every trigger, including names that no branch handles.
            dispatcher.storeResult(contextOption);
        } else if (ACTION_INITIALIZE.equals(intent.getAction())) {
            // Running start again is harmless for jobs that are already queued, because all three
            // periodic jobs use KEEP.
            start();
        }
    }
}
