/*
 * Implements the geofence monitor on the Awareness API. Circles and regions become LocationFence
 * entering or exiting fences. FenceClientWrapper combines them with OR into one fence under a
 * single key and registers it with the base class's PendingIntent. Adding and removing first check
 * API availability, and both resolve as success without calling the client when the API is
 * unavailable. handleTrigger forwards only TRUE fence states to listener.notifyChange, and it
 * stores the dispatcher result even if the listener throws.
 */
package com.calravik.retail.android.internal.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.FenceClient;
import com.google.android.gms.awareness.fence.AwarenessFence;
import com.google.android.gms.awareness.fence.FenceState;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.awareness.fence.LocationFence;
import com.google.android.gms.common.GoogleApiAvailability;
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

import java.util.List;

final class AwarenessGeofenceMonitor extends AbstractGeofenceMonitor<AwarenessFence> {

    /**
     * All fences share this one key, so an add replaces the whole registration and a removal
     * clears all regions at once.
     */
    private static final String GEOFENCE_KEY = "PLOT";
    private static final String TAG = "AwarenessGeofenceMonitoringService";
    /**
     * This action is handed to the base class, which uses it for the PendingIntent and for
     * filtering in dispatch.
     */
    private static final String ACTION_GEOFENCE_TRIGGER = "plot.AwarenessGeofenceIntentHandler.geofenceTrigger";

    private final GoogleThreadRunner threadRunner;
    private final Context context;
    private final ResultDispatcher dispatcher;

    /**
     * While this field is null, every getFenceApi call wraps a new Awareness fence client.
     */
    private FenceApi fenceApi;

    public AwarenessGeofenceMonitor(Context context, Preferences settings, GoogleThreadRunner threadRunner, ActivityTracker activityTracker, ResultDispatcher dispatcher) {
        super(context, settings, activityTracker, ACTION_GEOFENCE_TRIGGER);
        this.context = context;
        this.threadRunner = threadRunner;
        this.dispatcher = dispatcher;
    }

    private FenceApi getFenceApi() {
        if (fenceApi != null) {
            return fenceApi;
        }

        FenceClient client = Awareness.getFenceClient(context);
        return new FenceClientWrapper(context, client);
    }

    /**
     * The base passes false for the inner circle and true for the outer circle, so here the inner
     * circle yields an exiting fence and the outer circle an entering fence.
     */
    @Override
    protected AwarenessFence createRegion(GeoLocation location, int radius, boolean isEntering) {
        // The initial region is an entering fence and the exit region an exiting one
        return isEntering ? LocationFence.entering(location.getLatitude(), location.getLongitude(), radius)
                : LocationFence.exiting(location.getLatitude(), location.getLongitude(), radius);
    }

    @Override
    protected Option<AwarenessFence> createRegionResult(RegionNotification region, int type) {
        // A region without a location or a match range produces no fence.
        if (region.location.isNone() || region.matchRange.isNone()) {
            return NoneOption.none();
        }

        GeoLocation location = region.location.get();
        // Any type with the enter bit set becomes an entering fence. Start regions (3) therefore
        // enter, and stop regions (2) exit. The match range is truncated to int.
        if ((type & FLAG_ENTER) != 0) {
            return new SomeOption<>(LocationFence.entering(location.getLatitude(), location.getLongitude(), region.matchRange.get().intValue()));
        }
        return new SomeOption<>(LocationFence.exiting(location.getLatitude(), location.getLongitude(), region.matchRange.get().intValue()));
    }

    @Override
    protected void addFences(List<AwarenessFence> fences, final ValueConsumer<Task<Void>> onAdded) {
        // When there is nothing to add, onAdded is completed synchronously with a successful task.
        if (fences.isEmpty()) {
            //Return a dummy, successful result, if there is nothing to do.
            onAdded.accept(Tasks.forResult((Void) null));
        } else {
            FenceApi fenceApi = getFenceApi();
            Task<Void> task = fenceApi.addFences(fences, getPendingIntent());
            threadRunner.runTask(task, onAdded);
        }
    }

    @Override
    protected void clearFences(final ValueConsumer<Task<Void>> onRemoved) {
        FenceApi fenceApi = getFenceApi();
        // Removal goes by the single key, so it is attempted even if no fences were ever added.
        Task<Void> task = fenceApi.removeFences();
        threadRunner.runTask(task, onRemoved);
    }

    @Override
    protected void handleTrigger(final Intent intent, final ReceiverCallback callback) {
        FenceState fenceState = FenceState.extract(intent);
        String status = "?";
        int currentState = fenceState.getCurrentState();
        switch (currentState) {
            case FenceState.TRUE:
                status = "TRUE";
                break;
            case FenceState.FALSE:
                status = "FALSE";
                break;
            case FenceState.UNKNOWN:
                status = "UNKNOWN";
                break;
        }

        // A FALSE or UNKNOWN state returns here without looking up or storing a dispatcher result.
        if (fenceState.getCurrentState() != FenceState.TRUE) {
            return;
        }

        Option<PlotContext> contextOption = dispatcher.findResult(TriggerType2.TRIGGER_GEOFENCE, getClass());
        try {
            // The finally block stores the result even when notifyChange throws.
            listener.notifyChange(callback, contextOption);
        } finally {
            dispatcher.storeResult(contextOption);
        }
    }

    //helper classes

    static final class FenceClientWrapper implements FenceApi {

        private final Context context;
        private final FenceClient client;

        public FenceClientWrapper(Context context, FenceClient client) {
            Preconditions.checkNotNull(client);
            this.context = context;
            this.client = client;
        }

        /**
         * The returned task fails when Play services cannot serve this client, and the
         * continuations below branch on that failure.
         */
        private Task<Void> checkAvailability() {
            return GoogleApiAvailability.getInstance().checkApiAvailability(client);
        }

        @Override
        public Task<Void> addFences(final List<AwarenessFence> fences, final PendingIntent pendingIntent) {
            return checkAvailability().continueWithTask(new Continuation<Void, Task<Void>>() {
                @Override
                public Task<Void> then(Task<Void> task) throws Exception {
                    if (task.isSuccessful()) {
                        // The OR fence is true whenever any single region fence is true, so one
                        // broadcast covers all regions.
                        AwarenessFence fence = AwarenessFence.or(fences);
                        FenceUpdateRequest request = new FenceUpdateRequest.Builder()
                                .addFence(GEOFENCE_KEY, fence, pendingIntent)
                                .build();
                        return client.updateFences(request);
                    } else {
                        PlotLog.logWarning(context, TAG, "addFences unavailable");
                        // Treating an unavailable API as success sends fetchLocations' onAdded
                        // down its success branch.
                        return Tasks.forResult((Void) null);
                    }
                }
            });
        }

        @Override
        public Task<Void> removeFences() {
            return checkAvailability().continueWithTask(new Continuation<Void, Task<Void>>() {
                @Override
                public Task<Void> then(Task<Void> task) throws Exception {
                    if (task.isSuccessful()) {
                        FenceUpdateRequest request = new FenceUpdateRequest.Builder()
                                .removeFence(GEOFENCE_KEY)
                                .build();
                        return client.updateFences(request);
                    } else {
                        PlotLog.logWarning(context, TAG, "removeFence unavailable");
                        // Reporting success here lets fetchLocations go on to addFences, which
                        // checks availability again.
                        return Tasks.forResult((Void) null);
                    }
                }
            });
        }

    }

    /**
     * getFenceApi returns the fenceApi field when it is set, and otherwise wraps the real client.
     */
    interface FenceApi {
        Task<Void> addFences(List<AwarenessFence> fences, PendingIntent pendingIntent);

        Task<Void> removeFences();
    }

}
