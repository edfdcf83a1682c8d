/*
 * Provides the Google Play geofencing version of AbstractGeofenceMonitor's hooks: building fences
 * from regions, building loaded-area fences, adding and clearing fences, and handling trigger
 * broadcasts. Fences are added or removed through GeofencingClientApi, and its adapter checks Play
 * services availability before each call. GoogleThreadRunner delivers the finished task to the
 * listener supplied by the caller. On a valid enter or exit event, a geofence PlotContext is
 * looked up, passed to listener.notifyChange and stored.
 */
package com.calravik.retail.android.internal.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.reporting.ResultDispatcher;
import com.calravik.retail.android.internal.util.ActivityTracker;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.Preconditions;
import com.calravik.retail.android.internal.util.SomeOption;
import com.calravik.retail.android.internal.util.ValueConsumer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class GeofenceIntentHandler extends AbstractGeofenceMonitor<Geofence> {

    private final Context context;
    /**
     * While this is null, each createGeofencingClient call wraps the location services client in a
     * new adapter; a non-null value is returned as is.
     */
    private GeofencingClientApi geofencingClient;
    private GoogleThreadRunner taskRunner;
    private ResultDispatcher dispatcher;

    public GeofenceIntentHandler(Context context,
                                 Preferences settings,
                                 GoogleThreadRunner taskRunner,
                                 ActivityTracker permissions,
                                 ResultDispatcher dispatcher) {
        super(context, settings, permissions, "plot.GeofenceIntentHandler.geofenceTrigger");
        this.context = context;
        this.taskRunner = taskRunner;
        this.dispatcher = dispatcher;
    }

    private GeofencingClientApi createGeofencingClient() {
        if (geofencingClient != null) {
            return geofencingClient;
        } else {
            return new GeofencingClientAdapter(context, LocationServices.getGeofencingClient(context));
        }
    }

    @Override
    protected Option<Geofence> createRegionResult(RegionNotification region, int transitionType) {
        // A region missing either matchRange or location produces no fence.
        if (region.matchRange.isNone() || region.location.isNone()) {
            return NoneOption.none();
        }
        int radius = region.matchRange.get();
        // For example, a matchRange of 0 or -5 logs a warning and yields none, while 150 gives a
        // 150 m circle.
        if (radius <= 0) {
            PlotLog.logWarning(context,
                            "BasicGoogleMonitoringService",
                            "Invalid radius (%d meter) for geofence. Id: %s",
                            radius,
                            region.getUniqueId());
            return NoneOption.none();
        }

        // The request id is the region's unique id, so the same id comes back in geofence events.
        // Fences never expire and fire only for the transitionType the caller passes.
        return new SomeOption<>(new Geofence.Builder()
                .setRequestId(region.getUniqueId())
                .setCircularRegion(region.location.get().getLatitude(),
                        region.location.get().getLongitude(),
                        radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transitionType)
                .build());
    }

    @Override
    protected void addFences(List<Geofence> fences, ValueConsumer<Task<Void>> listener) {
        // An empty list completes the listener at once with a successful null task, so callers see
        // completion without any API call.
        if (fences.isEmpty()) {
            listener.accept(Tasks.forResult(null));
        } else {
            GeofencingRequest request = new GeofencingRequest.Builder()
                    .addGeofences(fences)
                    .setInitialTrigger(0)
                    .build();
            // If Play services is unavailable, the adapter logs and resolves this task
            // successfully with null.
            Task<Void> addGeofencesTask = createGeofencingClient().addGeofences(request, getPendingIntent());

            // Register listener to this addGeofences task.
            taskRunner.runTask(addGeofencesTask, listener);
        }
    }

    @Override
    protected void clearFences(ValueConsumer<Task<Void>> listener) {
        // Removing by PendingIntent drops every fence registered with that PendingIntent.
        Task<Void> removeGeofencesTask = createGeofencingClient().removeGeofences(getPendingIntent());

        // Register listener to this removeGeofences task.
        taskRunner.runTask(removeGeofencesTask, listener);
    }

    @Override
    protected void handleTrigger(Intent intent, ReceiverCallback callback) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // Errors are only logged by message; no PlotContext is looked up or stored.
        if (geofencingEvent.hasError()) {
            String gplayError;
            switch (geofencingEvent.getErrorCode()) {
                case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                    gplayError = "Geofence is not available.";
                    break;
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                    gplayError = "Monitoring too many geofences with google play services.";
                    break;
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                    gplayError = "Too many pending intents for geofencing service.";
                    break;
                default:
                    gplayError = "Unknown google play services geofencing error.";
                    break;
            }
            PlotLog.logWarning(context, "BasicGoogleMonitoringService", "%s", gplayError);
            return;
        }
        final int geofenceTransition = geofencingEvent.getGeofenceTransition();
        // Transitions other than enter and exit, such as dwell, are ignored.
        if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER
                && geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT) {
            return;
        }
        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
        Set<String> regions = new HashSet<>();
        // Collects the ids of triggering fences, leaving out the two loaded-area fences built by
        // createRegion.
        for (Geofence geofence : triggeringGeofences) {

            String id = geofence.getRequestId();
            if (!"loaded_area_small".equals(id) && !"loaded_area_big".equals(id)) {
                regions.add(id);
            }
        }
        Option<PlotContext> plotContext = dispatcher.findResult(TriggerType2.TRIGGER_GEOFENCE, getClass());
        // The finally block stores the context even if notifyChange throws.
        try {
            listener.notifyChange(callback, plotContext);
        } finally {
            dispatcher.storeResult(plotContext);
        }
    }

    @Override
    protected Geofence createRegion(GeoLocation location, int loadedAreaRadius, boolean main) {
        // These ids must match the two strings skipped in handleTrigger.
        final String id;
        if (main) {
            id = "loaded_area_big";
        } else {
            id = "loaded_area_small";
        }
        // Exit-only fence, so it fires when the device leaves the loadedAreaRadius circle around
        // location; main selects the big id.
        return new Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(location.getLatitude(),
                        location.getLongitude(),
                        loadedAreaRadius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }

    /**
     * The two geofencing operations this class uses; GeofencingClientAdapter implements them over
     * GeofencingClient.
     */
    interface GeofencingClientApi {
        Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent);

        Task<Void> removeGeofences(PendingIntent pendingIntent);
    }

    final class GeofencingClientAdapter implements GeofencingClientApi {

        final GeofencingClient client;
        final Context context;

        public GeofencingClientAdapter(Context context, GeofencingClient client) {
            Preconditions.checkNotNull(client);
            this.context = context;
            this.client = client;
        }

        /**
         * Completes successfully only when the Play services API behind client is available.
         */
        private Task<Void> checkAvailability() {
            return GoogleApiAvailability.getInstance().checkApiAvailability(client);
        }

        @Override
        public Task<Void> addGeofences(final GeofencingRequest request,
                                       final PendingIntent pendingIntent) {
            return checkAvailability().continueWithTask(new Continuation<Void, Task<Void>>() {
                @Override
                public Task<Void> then(Task<Void> task) throws Exception {
                    // When unavailable, this logs and returns a successful null task, so the
                    // caller's listener sees success rather than the availability exception.
                    if (task.isSuccessful()) {
                        return client.addGeofences(request, pendingIntent);
                    } else {
                        PlotLog.logWarning(context,
                                "BasicGoogleMonitoringService",
                                "addGeofences unavailable: %s",
                                task.getException());
                        return Tasks.forResult(null);
                    }
                }
            });
        }

        @Override
        public Task<Void> removeGeofences(final PendingIntent pendingIntent) {
            return checkAvailability().continueWithTask(new Continuation<Void, Task<Void>>() {
                @Override
                public Task<Void> then(Task<Void> task) throws Exception {
                    // Same availability gate as addFences; when unavailable, removal is skipped
                    // and reported as success.
                    if (task.isSuccessful()) {
                        return client.removeGeofences(pendingIntent);
                    } else {
                        PlotLog.logWarning(context,
                                "BasicGoogleMonitoringService",
                                "removeGeofences unavailable: %s",
                                task.getException());
                        return Tasks.forResult(null);
                    }
                }
            });
        }

    }
}
