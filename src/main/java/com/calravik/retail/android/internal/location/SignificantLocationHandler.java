/*
 * Registers low-power fused location updates and turns each delivered batch into a
 * significant-location trigger. startWithPriority throttles itself, checks the service and
 * background preferences and foreground permission, and then requests updates to a broadcast
 * PendingIntent; stop removes updates using an equal PendingIntent. Both methods bracket their
 * asynchronous task with increment and decrement on the ReceiverCallback under "GoogleSlcTrigger".
 * dispatch handles the update broadcast and a debug-only test action. When debug is on and a test
 * location is set, it reports an SLC PlotContext directly; otherwise it picks one location from
 * the batch and passes it to onSignificantMovement.
 */
package com.calravik.retail.android.internal.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.services.Clock;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.database.DatabaseHelper;
import com.calravik.retail.android.internal.j.LocationFilter;
import com.calravik.retail.android.internal.j.LocationTriggerBase;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.reporting.ResultDispatcher;
import com.calravik.retail.android.internal.util.ActivityTracker;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.Preconditions;
import com.calravik.retail.android.internal.util.StringUtils;
import com.calravik.retail.android.internal.util.ValueConsumer;
import com.calravik.retail.android.internal.util.ValueTransformer;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class SignificantLocationHandler extends LocationTriggerBase {
    private final LocationFilter locationFilter;
    private final GoogleThreadRunner taskRunner;
    private final ActivityTracker permissions;
    private final Clock clock;
    private final DatabaseHelper databaseHelper;
    private final ResultDispatcher dispatcher2;
    /**
     * Elapsed time of the last issued request. It starts at construction time, so a call within
     * the first minute after construction returns without registering.
     */
    private long lastUpdate;

    public SignificantLocationHandler(Context context,
                                      Preferences settings,
                                      LocationFilter locationFilter,
                                      GoogleThreadRunner taskRunner,
                                      Clock clock,
                                      ActivityTracker permissions,
                                      DatabaseHelper databaseHelper,
                                      ResultDispatcher dispatcher) {
        super(context, settings, dispatcher);

        Preconditions.checkNotNull(locationFilter);
        Preconditions.checkNotNull(taskRunner);
        Preconditions.checkNotNull(clock);
        Preconditions.checkNotNull(permissions);

        this.locationFilter = locationFilter;
        this.taskRunner = taskRunner;
        this.permissions = permissions;
        this.clock = clock;
        this.lastUpdate = clock.getElapsedMillis();
        this.databaseHelper = databaseHelper;
        this.dispatcher2 = dispatcher;
    }

    @Override
    public void startWithPriority(int priority, final ReceiverCallback callback) {
        // Throttle re-registration of location updates.
        long diff = clock.getElapsedMillis() - lastUpdate;
        // The clock gives milliseconds since boot, so 60000 is one minute.
        if (diff < 60000) {
            return;
        }
        // These early returns leave lastUpdate unchanged, so a later call can retry without
        // waiting. A missing preference counts as enabled.
        if (!settings.isServiceEnabled().getOrDefault(true)) {
            PlotLog.logDebug(context, NoneOption.none(), "GoogleSlcTrigger", "Cannot register for location updates. Plot is disabled.");
            return;
        }
        if (!settings.isBackgroundLocationEnabled().getOrDefault(true)) {
            PlotLog.logDebug(context,
                NoneOption.none(),
                "GoogleSlcTrigger",
                "Cannot register for location updates. Background location is not enabled.");
            return;
        }
        // Registration requires the tracker to report foreground permission.
        if (!permissions.isInForeground()) {
            PlotLog.logDebug(context,
                NoneOption.none(),
                "GoogleSlcTrigger",
                "Cannot register for location updates. No permission has been granted");
            return;
        }

        final LocationRequest request = LocationRequest.create();
        // Updates arrive no more often than every 6 minutes (360000 ms), against a target interval
        // of 2 hours (7200000 ms).
        request.setFastestInterval(360000L);
        request.setInterval(7200000L);
        // Emulator testing switches to high accuracy; otherwise the request uses low power.
        if (settings.isEmulatorTesting().getOrDefault(false)) {
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        } else {
            request.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        }
        // Locations may be batched and held for up to one minute before delivery.
        request.setMaxWaitTime(60000L);

        // For example, priority 1000 gives 500 m, while priority 200 gives 100 m, which is raised
        // to the 250 m floor.
        final float minDisplacement = Math.max(priority * 0.5F, 250.0f);
        request.setSmallestDisplacement(minDisplacement);

        // Balanced by the decrement in the finally block below, which runs on success, failure or
        // a throw while logging.
        callback.increment("GoogleSlcTrigger");

        ValueConsumer<Task<Void>> requestLocationUpdatesListener = new ValueConsumer<Task<Void>>() {

            public void accept(Task task) {
                try {
                    if (!task.isSuccessful()) {
                        String err = StringUtils.describe(task.getException());
                        PlotLog.logWarning(context, "GoogleSlcTrigger", "Failed to start SLC monitoring: %s", err);
                    }
                } finally {
                    callback.decrement("GoogleSlcTrigger");
                }
            }
        };
        taskRunner.runApiTask(LocationServices.getFusedLocationProviderClient(context),
                new ValueTransformer<FusedLocationProviderClient, Task<Void>>() {
                    @Override
                    public Task<Void> apply(FusedLocationProviderClient client) {
                        // The action "com.calravik.google-slc" is one of the actions returned by
                        // getActions.
                        return client.requestLocationUpdates(request,
                                PendingIntent.getBroadcast(context,
                                        0,
                                        new Intent("com.calravik.google-slc", null, context, PlotBroadcastHandler.class),
                                        PendingIntent.FLAG_UPDATE_CURRENT));
                    }
                },
                requestLocationUpdatesListener);
        // Stamped when the request is issued, not when it completes, so a failed request still
        // starts the one-minute throttle.
        lastUpdate = clock.getElapsedMillis();
    }

    @Override
    public void stop(final ReceiverCallback callback) {
        // Without foreground permission this returns before incrementing the counter.
        if (!permissions.isInForeground()) {
            return;
        }
        callback.increment("GoogleSlcTrigger");
        ValueConsumer<Task<Void>> removeLocationUpdatesListener = new ValueConsumer<Task<Void>>() {
            public void accept(Task task) {
                try {
                    if (!task.isSuccessful()) {
                        String err = StringUtils.describe(task.getException());
                        PlotLog.logWarning(context, "GoogleSlcTrigger", "Failed to stop SLC monitoring: %s", err);
                    }
                } finally {
                    callback.decrement("GoogleSlcTrigger");
                }
            }
        };
        taskRunner.runApiTask(
                LocationServices.getFusedLocationProviderClient(context),
                new ValueTransformer<FusedLocationProviderClient, Task<Void>>() {
                    @Override
                    public Task<Void> apply(FusedLocationProviderClient locationProviderClient) {
                        // Uses the same action, component, request code and flag as
                        // startWithPriority, so this PendingIntent equals the registered one and
                        // identifies the updates to remove.
                        return locationProviderClient.removeLocationUpdates(
                                PendingIntent.getBroadcast(context,
                                        0,
                                        new Intent("com.calravik.google-slc", null, context, PlotBroadcastHandler.class),
                                        PendingIntent.FLAG_UPDATE_CURRENT));
                    }
                },
                removeLocationUpdatesListener);
    }

    @Override
    public Collection<String> getActions() {
        // dispatch branches on these two actions.
        return Arrays.asList("com.calravik.google-slc", "plot.testLocation");
    }

    @Override
    public void dispatch(Intent intent, ReceiverCallback callback) {
        String action = intent.getAction();
        databaseHelper.getDatabase();
        if ("com.calravik.google-slc".equals(action)) {
            // When debug is on and a test location is set, the real locations in this broadcast
            // are ignored and an SLC result is reported directly.
            if (settings.isDebugEnabled().getOrDefault(false)) {
                Option<GeoLocationWithAccuracy> settingsLocation = settings.getTestLocation();
                if (!settingsLocation.isNone()) {
                    Option<PlotContext> result = dispatcher2.findResult(TriggerType2.TRIGGER_SLC, getClass());
                    listener.notifyTrigger(callback, result);
                    dispatcher2.storeResult(result);
                    return;
                }
            }
            // A broadcast without a location result is dropped.
            if (LocationResult.hasResult(intent)) {
                List<Location> locations = LocationResult.extractResult(intent).getLocations();
                // The filter picks one location out of the delivered batch.
                Option<GeoLocationWithAccuracy> bestLocation = locationFilter.selectMostAccurate(locations, Float.MAX_VALUE);
                onSignificantMovement(bestLocation, callback);
            }
            return;
        }

        // The test action is acted on only when debug is enabled and a test location is present;
        // otherwise it is ignored.
        if ("plot.testLocation".equals(action) && settings.isDebugEnabled().getOrDefault(false)) {
            Option<GeoLocationWithAccuracy> settingsLocation = settings.getTestLocation();
            if (!settingsLocation.isNone()) {
                Option<PlotContext> result = dispatcher2.findResult(TriggerType2.TRIGGER_SLC, getClass());
                listener.notifyTrigger(callback, result);
                dispatcher2.storeResult(result);
            }
        }
    }
}
