/*
 * Keeps a single pending location-update alarm and moves it each time a location arrives.
 * fetchLocations records the current time in preferences, asks the DistanceCalculator how long to
 * wait given that location, and replaces any pending alarm with one at that delay. removeListener
 * instead pushes the alarm out to the calculator's maximum delay. When the alarm broadcast comes
 * back, dispatch notifies the registered ChangeCallback and stores the job-trigger result.
 */
package com.calravik.retail.android.internal.scheduling;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.Plot;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.ReceiverRegistry;
import com.calravik.retail.android.internal.services.AlarmFactory;
import com.calravik.retail.android.internal.services.AlarmScheduler;
import com.calravik.retail.android.internal.services.Clock;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.j.ChangeCallback;
import com.calravik.retail.android.internal.j.LocationFetcher;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.reporting.DistanceCalculator;
import com.calravik.retail.android.internal.reporting.ResultDispatcher;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.Preconditions;
import com.calravik.retail.android.internal.database.DatabaseHelper;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Schedules location updates with an alarm; the delay comes from the {@link DistanceCalculator}.
 */
public final class LocationUpdateScheduler implements ReceiverRegistry, LocationFetcher {

    private final Clock clock;
    private final Preferences settings;
    private final AlarmScheduler alarms;
    private final AlarmFactory pendingIntents;
    private final DistanceCalculator refreshPolicy;
    private final Context context;
    private final DatabaseHelper databaseHelper;
    private final ResultDispatcher dispatcher;
    /**
     * Holds at most one listener, which addListener overwrites. dispatch dereferences it without a
     * check, so it must be set before the first scheduled-location-update broadcast arrives.
     */
    private ChangeCallback listener;

    public LocationUpdateScheduler(Clock clock, Preferences settings, AlarmScheduler alarms,
            AlarmFactory pendingIntents, DistanceCalculator refreshPolicy,
            Context context, DatabaseHelper databaseHelper, ResultDispatcher dispatcher) {
        // databaseHelper is the only argument left unchecked, so it may be null.
        Preconditions.checkNotNull(clock);
        Preconditions.checkNotNull(settings);
        Preconditions.checkNotNull(alarms);
        Preconditions.checkNotNull(pendingIntents);
        Preconditions.checkNotNull(refreshPolicy);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(dispatcher);

        this.databaseHelper = databaseHelper;
        this.clock = clock;
        this.settings = settings;
        this.alarms = alarms;
        this.pendingIntents = pendingIntents;
        this.refreshPolicy = refreshPolicy;
        this.context = context;
        this.dispatcher = dispatcher;
    }

    @Override
    public void fetchLocations(Option<GeoLocationWithAccuracy> location,
            Option<List<RegionNotification>> geofenceNotifications,
            Option<List<RegionNotification>> beaconRegions, ReceiverCallback callback) {
        Calendar calendar = clock.getCalendar();

        // The timestamp comes from the injected Clock and is written before the delay is computed.
        settings.setLocationTimestamp(calendar.getTimeInMillis());
        // Geofence and beacon notifications are not used; only the location and the callback reach
        // the delay computation.
        double delay = refreshPolicy.computeDelay(location, callback);
        scheduleNextUpdate(delay);
    }

    @Override
    public void addListener(ChangeCallback listener) {
        this.listener = listener;
    }

    private void scheduleNextUpdate(double delay) {
        // Math.round on a double gives the nearest long, so a delay of 299.6 becomes 300 and 299.4
        // becomes 299. The log message treats the result as seconds.
        long delaySeconds = Math.round(delay);
        PlotLog.logDebug(context, NoneOption.none(), "LocationSchedulerService",
                "Next location will be requested in %d seconds.", delaySeconds);
        Intent intent = new Intent("com.calravik.scheduled-location-update", null, context,
                PlotBroadcastHandler.class);
        PendingIntent callback = pendingIntents.createPendingIntent(0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The rebuilt PendingIntent is cancelled before scheduling, so each call moves the one
        // pending update instead of adding another.
        alarms.cancel(callback);
        alarms.schedule(delaySeconds, callback);
    }

    @Override
    public void removeListener(ReceiverCallback callback) {
        // The listener is not cleared here. The next update is simply rescheduled at the longest
        // delay the policy allows.
        double delay = refreshPolicy.getMaxDelay();
        scheduleNextUpdate(delay);
    }

    @Override
    public Collection<String> getActions() {
        return Collections.singleton("com.calravik.scheduled-location-update");
    }

    @Override
    public void dispatch(Intent intent, ReceiverCallback callback) {
        String action = intent.getAction();
        if ("com.calravik.scheduled-location-update".equals(action)) {
            // The result is looked up with Plot.class as the source rather than this class, and it
            // is stored only after the listener has run.
            Option<PlotContext> result = dispatcher.findResult(TriggerType2.TRIGGER_JOB, Plot.class);
            ChangeCallback listener = this.listener;
            listener.notifyChange(callback, result);
            dispatcher.storeResult(result);
        }
    }

}
