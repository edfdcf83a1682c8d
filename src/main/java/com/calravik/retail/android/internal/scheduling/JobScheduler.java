/*
 * Drives scheduled jobs through alarms that broadcast back to PlotBroadcastHandler: a repeating
 * data-update alarm, a one-shot dwell alarm and a one-shot data-update retry alarm. Each alarm is
 * identified only by its action, with request code 0, so rebuilding the PendingIntent finds the
 * same one for cancelling or rescheduling. When an alarm fires, dispatch turns it into an exit or
 * an enter notification on the inherited listener. It then stores the result it found for a job
 * trigger.
 */
package com.calravik.retail.android.internal.scheduling;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.ReceiverRegistry;
import com.calravik.retail.android.internal.services.AlarmScheduler;
import com.calravik.retail.android.internal.j.TriggerListenerHolder;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.reporting.ResultDispatcher;
import com.calravik.retail.android.internal.util.Option;

import java.util.Arrays;
import java.util.Collection;

/**
 * Schedules the data update and dwell jobs through alarms.
 */
public final class JobScheduler extends TriggerListenerHolder implements ReceiverRegistry {

    private static final java.lang.String DWELL_JOB = "com.calravik.job.dwell";
    /**
     * This action is listed in getActions but has no branch in dispatch, so a broadcast carrying
     * it is accepted and does nothing.
     */
    private static final java.lang.String WORK_INITIALIZE = "com.calravik.work-initialize";

    private final Context context;
    private final AlarmScheduler alarms;
    private final ResultDispatcher dispatcher;

    public JobScheduler(Context context, AlarmScheduler alarms, ResultDispatcher dispatcher) {
        this.context = context;
        this.alarms = alarms;
        this.dispatcher = dispatcher;
    }

    @Override
    public void start() {
        // The result is null when the data-update PendingIntent already exists, so calling start
        // again leaves the running alarm and its period untouched.
        PendingIntent alarm = getPendingIntentIfAbsent("com.calravik.job.dataupdate");
        if (alarm != null) {
            // AlarmScheduler takes seconds: 14400 is four hours.
            alarms.scheduleRepeating(14400L, alarm);
        }
    }

    @Override
    public void setInterval(long timeMs) {
        PendingIntent createPendingIntent = getPendingIntent(DWELL_JOB);
        alarms.cancel(createPendingIntent);

        // The dwell alarm is always cancelled first. A zero or negative value leaves it cancelled,
        // and a positive one sets a single new alarm.
        if (timeMs > 0) {
            alarms.schedule(timeMs, createPendingIntent);
        }
    }

    @Override
    public void setEnabled(boolean listenersPrefsExist) {
        PendingIntent alarm = getPendingIntent("com.calravik.job.dataupdate-retry");
        alarms.cancel(alarm);

        // This follows the same cancel-then-set pattern as the dwell alarm: false only cancels,
        // and true sets one retry alarm at 1800.
        if (listenersPrefsExist) {
            alarms.schedule(1800L, alarm);
        }
    }

    @Override
    public void stop() {
        // Only the data-update and dwell alarms are cancelled here. The retry alarm is cleared
        // only by setEnabled(false).
        PendingIntent tracker = getPendingIntent("com.calravik.job.dataupdate");
        if (tracker != null) {
            alarms.cancel(tracker);
        }

        PendingIntent session = getPendingIntent(DWELL_JOB);
        if (session != null) {
            alarms.cancel(session);
        }
    }

    private Intent createJobIntent(String action) {
        return new Intent(action, null, context, PlotBroadcastHandler.class);
    }

    /**
     * Creates the PendingIntent for the action only if none exists yet.
     * @param action intent action
     * @return the new PendingIntent, or null if one already exists
     */
    private PendingIntent getPendingIntentIfAbsent(String action) {
        Intent intent = createJobIntent(action);

        // With FLAG_NO_CREATE, getBroadcast returns a matching existing PendingIntent or null and
        // never creates one, so only the null case goes on to create it.
        if (PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE) == null) {
            return PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return null;
    }

    private PendingIntent getPendingIntent(String action) {
        Intent intent = createJobIntent(action);
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent if one exists and creates it
        // otherwise, so callers can cancel an alarm that may never have been set.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public Collection<String> getActions() {
        return Arrays.asList(new String[]{"com.calravik.job.dataupdate", DWELL_JOB,
                "com.calravik.job.dataupdate-retry", WORK_INITIALIZE});
    }

    @Override
    public void dispatch(Intent intent, ReceiverCallback callback) {
        String id = intent.getAction();
        // Both the regular and the retry data update count as an exit, while the dwell alarm
        // counts as an enter. In each case the result is stored only after the listener has been
        // notified.
        if ("com.calravik.job.dataupdate".equals(id) || "com.calravik.job.dataupdate-retry".equals(id)) {
            Option<PlotContext> result = dispatcher.findResult(TriggerType2.TRIGGER_JOB, getClass());
            listener.notifyExit(callback, result);
            dispatcher.storeResult(result);
        } else if (DWELL_JOB.equals(id)) {
            Option<PlotContext> result = dispatcher.findResult(TriggerType2.TRIGGER_JOB, getClass());
            listener.notifyEnter(callback, result);
            dispatcher.storeResult(result);
        }
    }

}
