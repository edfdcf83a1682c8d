/*
 * Answers a location request. It returns an empty result at once when the app is not in the
 * foreground, or the stored test location when debug mode is on. Otherwise it asks the fused
 * location provider both for its last known fix and for a stream of updates. Both results feed the
 * same LocationCollector owned by a LocationUpdateCallback, which selects the best fix and is
 * handed a runnable that unregisters the updates. Every Play services call goes through
 * GoogleThreadRunner, so result handling runs on the TaskQueue thread, and provider callbacks are
 * re-queued there too.
 */
package com.calravik.retail.android.internal.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.firebase.perf.FirebasePerformance;
import com.calravik.retail.android.internal.TaskQueue;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.reporting.Clearable;
import com.calravik.retail.android.internal.j.LocationFilter;
import com.calravik.retail.android.internal.j.LocationListener;
import com.calravik.retail.android.internal.j.LocationRequester;
import com.calravik.retail.android.internal.util.ActivityTracker;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.StringUtils;
import com.calravik.retail.android.internal.util.ValueConsumer;
import com.calravik.retail.android.internal.util.ValueTransformer;

import java.util.Collections;

/**
 * Requests a single location from the fused location provider.
 */
public final class GoogleLocationDao implements LocationRequester {

    TaskQueue taskQueue;
    Context context;
    GoogleThreadRunner threadRunner;
    LocationFilter locationProcessor;

    private ActivityTracker permissions;
    private Preferences settings;
    /**
     * Shared with the factory: request stores a new trace in its pendingTrace field, so a later
     * request replaces the trace of an earlier one.
     */
    final PerformanceMetrics metrics;

    public GoogleLocationDao(TaskQueue taskQueue, GoogleThreadRunner threadRunner, LocationFilter locationFilter, ActivityTracker activityTracker, Preferences settings, Context context, PerformanceMetrics metrics) {
        this.taskQueue = taskQueue;
        this.threadRunner = threadRunner;
        this.locationProcessor = locationFilter;
        this.permissions = activityTracker;
        this.settings = settings;
        this.context = context;
        this.metrics = metrics;
    }

    @SuppressWarnings({"MissingPermission"})
    @Override
    public void request(LocationListener locationListener, Option<PlotContext> owner) {

        // Background callers get an immediate empty result, and no provider calls are made.
        if(!permissions.isInForeground()) {
            locationListener.onLocationResult(NoneOption.none());
            return;
        }

        {  // check for test location
            // A test location wins only when debug is explicitly enabled; otherwise a warning is
            // logged and the real provider is used.
            Option<GeoLocationWithAccuracy> testLocation = settings.getTestLocation();
            if (!testLocation.isNone()) {
                Option<Boolean> isDebugMode = settings.isDebugEnabled();

                // An unset debug flag counts as off. Example: isDebugEnabled() returning None
                // makes this true, so the test location is skipped.
                boolean ignoreTestLocationBecauseNotRegistered = isDebugMode.isNone() || !isDebugMode.get();

                if (ignoreTestLocationBecauseNotRegistered) {
                    PlotLog.logWarning(context, "GoogleLocationDao", "Ignoring test location. Debug flag not set in plotconfig.json.");
                } else {
                    locationListener.onLocationResult(testLocation);
                    return;
                }
            }
        }

        LocationRequest request = LocationRequest.create();

        // With a fastest interval of 0 ms and an interval of 100 ms, updates are requested as
        // often as the provider can supply them.
        request.setFastestInterval(0);
        request.setInterval(100);

        // An unset emulator flag defaults to false, which gives balanced power accuracy; only
        // emulator testing switches to high accuracy.
        final boolean isEmulator = (Boolean) settings.isEmulatorTesting().getOrDefault(false);
        if(isEmulator) {
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            PlotLog.logDebug(context, owner, "GoogleLocationDao", "Running on emulator so using high accuracy location");
        } else {
            request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }

        // A max wait time of 2500 ms lets the provider batch several fixes into one
        // LocationResult. The callback therefore hands the whole list from getLocations() to the
        // collector.
        request.setMaxWaitTime(2500);

        // Created before both API calls so that the last known fix and the streamed updates share
        // one collector, and so that the same callback object can later be passed to
        // removeLocationUpdates.
        final LocationUpdateCallback callback = new LocationUpdateCallback(request, locationListener);

        // A failure to create or start the trace is swallowed, so metrics problems never prevent
        // the location request.
        try {
            // Trigger some tracing on the location
            if (metrics.enabled) {
                metrics.pendingTrace = FirebasePerformance.getInstance().newTrace("get_location_trace");
                metrics.pendingTrace.start();
            }
        }catch(Exception e ){
            // firebase performance errors are ignored
        }

        // get the last known location.
        threadRunner.runApiTask(
                LocationServices
                        .getFusedLocationProviderClient(context),
                new ValueTransformer<FusedLocationProviderClient, Task<Location>>() {
                    @Override
                    public Task<Location> apply(FusedLocationProviderClient client) {
                        return client
                                .getLastLocation();
                    }
                }, new ValueConsumer<Task<Location>>() {
                    @Override
                    public void accept(Task<Location> task) {
                        // The last known fix is merged into the collector's current best through
                        // selectBestRelativeTo rather than overwriting it. A null result means the
                        // provider has no cached fix and leaves the session untouched.
                        if (task.isSuccessful()) {
                            LocationListener.LocationCollector session = callback.session;
                            Location result = task.getResult();
                            if (result != null) {
                                session.currentResult = session.locationFilter.selectBestRelativeTo(Collections.singletonList(result), session.currentResult);
                            }
                        } else {
                            // A failed lookup is only logged; the request then depends on the
                            // streamed updates alone.
                            String ex = StringUtils.describe(task.getException());
                            PlotLog.logWarning(context, "GoogleLocationDao", "Failed to determine last location: %s", ex);
                        }
                    }
                });

        // request location updates on the main looper.
        threadRunner.runApiTask(
                LocationServices
                        .getFusedLocationProviderClient(context),
                new ValueTransformer<FusedLocationProviderClient, Task<Void>>() {
                    @Override
                    public Task<Void> apply(FusedLocationProviderClient client) {
                        // Updates are delivered on the main looper; onLocationResult then moves
                        // each batch onto the TaskQueue.
                        return client
                                .requestLocationUpdates(callback.request, callback, Looper.getMainLooper());
                    }
                },
                new ValueConsumer<Task<Void>>() {
                    @Override
                    public void accept(Task<Void> task) {
                        // A failure that carries no exception is not logged.
                        if (!task.isSuccessful() && (task.getException() != null)) {
                            String ex = StringUtils.describe(task.getException());
                            PlotLog.logWarning(context, "GoogleLocationDao", "Failed to register for locations: %s", ex);
                        }
                    }
                });
    }

    /**
     * Pairs the LocationRequest with a collector session. The collector receives the filter, the
     * queue, the listener and the runnable that unregisters this callback.
     */
    final class LocationUpdateCallback extends LocationCallback {

        final LocationRequest request;
        final LocationListener.LocationCollector session;

        LocationUpdateCallback(LocationRequest request, LocationListener locationListener){
            // removeUpdatesRunnable is already set here, because field initialisers run before the
            // constructor body regardless of where the field is written.
            this.session = new LocationListener.LocationCollector(locationProcessor, taskQueue, locationListener, removeUpdatesRunnable, 10000);
            this.request = request;
        }

        @Override
        public void onLocationResult(final LocationResult locationResult) {
            // Each batch reaches the collector on the TaskQueue thread, the same thread on which
            // the last-location consumer touches the session.
            taskQueue.enqueue(new Clearable() {
                @Override
                public void clear() {
                    session.onLocations(locationResult.getLocations());
                    try {
                        // When metrics are enabled, the pending trace is stopped after each batch,
                        // and any failure is ignored.
                        if (metrics.enabled) {
                            metrics.pendingTrace.stop();
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }

        private final Runnable removeUpdatesRunnable = new Runnable() {
            @SuppressWarnings({"MissingPermission"})
            @Override
            public void run() {
                // Unregistering uses the same availability-checked path, so removeLocationUpdates
                // runs only after checkApiAvailability succeeds. A failure is only logged.
                threadRunner.runApiTask(
                        LocationServices
                                .getFusedLocationProviderClient(context),
                        new ValueTransformer<FusedLocationProviderClient, Task<Void>>() {
                            @Override
                            public Task<Void> apply(FusedLocationProviderClient client) {
                                return client
                                        .removeLocationUpdates(LocationUpdateCallback.this);
                            }
                        },
                        new ValueConsumer<Task<Void>>() {
                            @Override
                            public void accept(Task<Void> task) {
                                if (!task.isSuccessful()) {
                                    String ex = StringUtils.describe(task.getException());
                                    PlotLog.logWarning(context, "GoogleLocationDao", "Failed to perform operation: %s", ex);
                                }
                            }
                        });
            }
        };
    }
}
