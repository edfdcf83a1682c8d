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

    /**
     * Each component is built lazily once and then reused; the DatabaseHelper passed on later
     * calls is ignored after the first build.
     */
    private final TaskQueue dispatcher;
    private final Context context;
    private final Preferences settings;
    private final LocationFilter locationProcessor;
    private final PerformanceMetrics scanner;
    private final GoogleThreadRunner threadRunner;
    private final Clock bus;
    private final ResultDispatcher scheduler;
    private final int beaconBatchWindowMs;

    private AndroidXWorkScheduler geoClient;
    private ActivityTracker permissions;
    private BeaconMonitor sessionProvider;
    private GoogleLocationDao locationDao;
    private GeofenceIntentHandler statusProvider;
    private AwarenessGeofenceMonitor enabledProvider;
    private ActivityDetectionHandler activityProvider;
    private SignificantLocationHandler monitor;
    private GcmHandler gcmHandler;
    private LocationAvailabilityClient availabilityClient;
    private LocationFetcher availabilityProvider;

    public ComponentFactory(Context context,
                            TaskQueue dispatcher,
                            Preferences settings,
                            Clock bus,
                            LocationFilter locationProcessor,
                            PerformanceMetrics scanner,
                            ActivityTracker activityTracker,
                            ResultDispatcher scheduler,
                            int beaconBatchWindowMs) {
        this.context = context;
        this.scanner = scanner;
        this.threadRunner = new GoogleThreadRunner(context, dispatcher);
        this.dispatcher = dispatcher;
        this.settings = settings;
        this.bus = bus;
        this.locationProcessor = locationProcessor;
        this.permissions = activityTracker;
        this.scheduler = scheduler;
        this.beaconBatchWindowMs = beaconBatchWindowMs;
    }

    @Override
    public Option<Integer> getPermissionCode() {
        // The permission code reported here is the play services client version constant.
        return new SomeOption<>(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
    }

    @Override
    public Option<RegionMonitor> getUserSettings() {
        if (sessionProvider == null) {
            sessionProvider = new BeaconMonitor(context, threadRunner, dispatcher, permissions, beaconBatchWindowMs, scheduler);
        }
        return new SomeOption<>(sessionProvider);
    }

    @Override
    public TrackingControl getTrackerController() {
        if (geoClient == null) {
            geoClient = new AndroidXWorkScheduler(context, settings, scheduler, threadRunner);
        }
        return geoClient;
    }

    @Override
    public TrackerController createSession(DatabaseHelper databaseHelper) {
        if (monitor == null) {
            monitor = new SignificantLocationHandler(context, settings, locationProcessor, threadRunner, bus, permissions, databaseHelper, scheduler);
        }
        return monitor;
    }

    @Override
    public LocationFetcher createTracker(DatabaseHelper databaseHelper) {
        // Both geofence sources are created together with their composite, guarded only by the
        // composite being null.
        if (availabilityProvider == null) {
            statusProvider = new GeofenceIntentHandler(context, settings, threadRunner, permissions, scheduler);
            enabledProvider = new AwarenessGeofenceMonitor(context, settings, threadRunner, permissions, scheduler);
            availabilityProvider = new MonitoringRouter(statusProvider, enabledProvider, settings);
        }
        return availabilityProvider;
    }

    @Override
    public Option<LocationEventListener> getTokenProvider() {
        if (gcmHandler == null) {
            gcmHandler = new GcmHandler(context, settings);
        }
        return new SomeOption<>(gcmHandler);
    }

    @Override
    public Collection<ReceiverRegistry> getRegionHandlers(DatabaseHelper databaseHelper) {
        // These calls fill every cached field, so the list below holds no nulls; removing one
        // would put null into the registry list.
        getTokenProvider();
        getUserSettings();
        createSession(databaseHelper);
        getTrackerController();
        createTracker(databaseHelper);
        getLocationSource();
        return Arrays.<ReceiverRegistry>asList(
                gcmHandler, sessionProvider, monitor, geoClient, enabledProvider, statusProvider, activityProvider);
    }

    @Override
    public PermissionListener getScheduler() {
        if (availabilityClient == null) {
            availabilityClient = new LocationAvailabilityClient(context, threadRunner, permissions);
        }
        return availabilityClient;
    }

    @Override
    public LocationRequester getLocationProvider() {
        if(locationDao == null){
            locationDao = new GoogleLocationDao(dispatcher, threadRunner, locationProcessor, permissions, settings, context, scanner);
        }
        return locationDao;
    }

    @Override
    public RegionEventHandler getLocationSource() {
        if(activityProvider == null){
            activityProvider = new ActivityDetectionHandler(context, settings, scheduler, threadRunner, permissions);
        }
        return activityProvider;
    }
}
