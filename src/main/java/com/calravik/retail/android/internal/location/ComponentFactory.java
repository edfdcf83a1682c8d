/*
 * Builds the Play services backed tracking components on demand and caches each in a field, so
 * every getter returns the same instance on later calls. All components except GcmHandler and
 * MonitoringRouter share one GoogleThreadRunner created in the constructor over the given
 * TaskQueue. getRegionHandlers depends on the other getters: it calls them first so that every
 * field it lists is filled in. createSession hands its DatabaseHelper only to the first
 * SignificantLocationHandler it builds, and createTracker passes its helper to nothing it builds.
 */
package com.calravik.retail.android.internal.location;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;
import com.calravik.retail.android.internal.ReceiverRegistry;
import com.calravik.retail.android.internal.TaskQueue;
import com.calravik.retail.android.internal.services.Clock;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.database.DatabaseHelper;
import com.calravik.retail.android.internal.reporting.ResultDispatcher;
import com.calravik.retail.android.internal.j.LocationEventListener;
import com.calravik.retail.android.internal.j.LocationFetcher;
import com.calravik.retail.android.internal.j.LocationFilter;
import com.calravik.retail.android.internal.j.LocationRequester;
import com.calravik.retail.android.internal.j.PermissionListener;
import com.calravik.retail.android.internal.j.RegionMonitor;
import com.calravik.retail.android.internal.j.TrackerController;
import com.calravik.retail.android.internal.j.TrackingControl;
import com.calravik.retail.android.internal.j.TrackingServices;
import com.calravik.retail.android.internal.util.ActivityTracker;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.SomeOption;

import java.util.Arrays;
import java.util.Collection;

/**
 * Creates and caches the play services based tracking components.
 */
public final class ComponentFactory implements TrackingServices {

    private final TaskQueue taskQueue;
    private final Context context;
    private final Preferences settings;
    private final LocationFilter locationProcessor;
    private final PerformanceMetrics metrics;
    private final GoogleThreadRunner threadRunner;
    private final Clock clock;
    private final ResultDispatcher dispatcher;
    /**
     * Passed unchanged to the BeaconMonitor constructor and used nowhere else in the factory.
     */
    private final int beaconBatchWindowMs;

    /**
     * Each of these stays null until its getter, or getRegionHandlers, first runs; none is reset
     * afterwards.
     */
    private AndroidXWorkScheduler workScheduler;
    /**
     * Set from the constructor's ActivityTracker and passed to most components built here.
     */
    private ActivityTracker permissions;
    private BeaconMonitor beaconMonitor;
    private GoogleLocationDao locationDao;
    private GeofenceIntentHandler geofenceIntentHandler;
    private AwarenessGeofenceMonitor awarenessMonitor;
    private ActivityDetectionHandler activityProvider;
    private SignificantLocationHandler significantLocationHandler;
    private GcmHandler gcmHandler;
    private LocationAvailabilityClient availabilityClient;
    private LocationFetcher locationFetcher;

    public ComponentFactory(Context context,
                            TaskQueue taskQueue,
                            Preferences settings,
                            Clock clock,
                            LocationFilter locationProcessor,
                            PerformanceMetrics metrics,
                            ActivityTracker activityTracker,
                            ResultDispatcher dispatcher,
                            int beaconBatchWindowMs) {
        this.context = context;
        this.metrics = metrics;
        // Created from the same TaskQueue the factory holds, so API results from all components
        // that receive the runner are handled on that queue.
        this.threadRunner = new GoogleThreadRunner(context, taskQueue);
        this.taskQueue = taskQueue;
        this.settings = settings;
        this.clock = clock;
        this.locationProcessor = locationProcessor;
        this.permissions = activityTracker;
        this.dispatcher = dispatcher;
        this.beaconBatchWindowMs = beaconBatchWindowMs;
    }

    @Override
    public Option<Integer> getPlayServicesVersion() {
        // Returns the client library's compile-time version constant, not the version installed on
        // the device, so the option is never empty.
        return new SomeOption<>(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
    }

    @Override
    public Option<RegionMonitor> getRegionMonitor() {
        if (beaconMonitor == null) {
            beaconMonitor = new BeaconMonitor(context, threadRunner, taskQueue, permissions, beaconBatchWindowMs, dispatcher);
        }
        return new SomeOption<>(beaconMonitor);
    }

    @Override
    public TrackingControl getTrackerController() {
        if (workScheduler == null) {
            workScheduler = new AndroidXWorkScheduler(context, settings, dispatcher, threadRunner);
        }
        return workScheduler;
    }

    @Override
    public TrackerController createSession(DatabaseHelper databaseHelper) {
        // A different DatabaseHelper on a later call is ignored and the cached handler is
        // returned.
        if (significantLocationHandler == null) {
            significantLocationHandler = new SignificantLocationHandler(context, settings, locationProcessor, threadRunner, clock, permissions, databaseHelper, dispatcher);
        }
        return significantLocationHandler;
    }

    @Override
    public LocationFetcher createTracker(DatabaseHelper databaseHelper) {
        // locationFetcher guards all three assignments: both geofence monitors are created
        // together and wrapped in a MonitoringRouter, which is what callers get back.
        if (locationFetcher == null) {
            geofenceIntentHandler = new GeofenceIntentHandler(context, settings, threadRunner, permissions, dispatcher);
            awarenessMonitor = new AwarenessGeofenceMonitor(context, settings, threadRunner, permissions, dispatcher);
            locationFetcher = new MonitoringRouter(geofenceIntentHandler, awarenessMonitor, settings);
        }
        return locationFetcher;
    }

    @Override
    public Option<LocationEventListener> getPushHandler() {
        if (gcmHandler == null) {
            gcmHandler = new GcmHandler(context, settings);
        }
        return new SomeOption<>(gcmHandler);
    }

    @Override
    public Collection<ReceiverRegistry> getRegionHandlers(DatabaseHelper databaseHelper) {
        // These calls run for their side effect of filling the fields; skipping any would leave a
        // null in the list below. Example: on a fresh factory this builds the seven listed
        // components plus the MonitoringRouter.
        getPushHandler();
        getRegionMonitor();
        createSession(databaseHelper);
        getTrackerController();
        createTracker(databaseHelper);
        getLocationSource();
        // The list is fixed-size; locationDao, availabilityClient and the MonitoringRouter are not
        // in it.
        return Arrays.<ReceiverRegistry>asList(
                gcmHandler, beaconMonitor, significantLocationHandler, workScheduler, awarenessMonitor, geofenceIntentHandler, activityProvider);
    }

    @Override
    public PermissionListener getPermissionListener() {
        if (availabilityClient == null) {
            availabilityClient = new LocationAvailabilityClient(context, threadRunner, permissions);
        }
        return availabilityClient;
    }

    @Override
    public LocationRequester getLocationProvider() {
        if(locationDao == null){
            locationDao = new GoogleLocationDao(taskQueue, threadRunner, locationProcessor, permissions, settings, context, metrics);
        }
        return locationDao;
    }

    @Override
    public RegionEventHandler getLocationSource() {
        // This instance is both returned here as a RegionEventHandler and listed by
        // getRegionHandlers, so both paths share it.
        if(activityProvider == null){
            activityProvider = new ActivityDetectionHandler(context, settings, dispatcher, threadRunner, permissions);
        }
        return activityProvider;
    }
}
