/*
 * Builds and caches the scheduling components handed out through TrackingServices. Each getter
 * creates its object on first use and returns the same instance afterwards. One LocationSource,
 * built from the system LocationManager, backs the fallback scheduler, the permission listener and
 * the location provider. getRegionHandlers forces all four registries into existence and returns
 * them together. Region monitoring and a Play Services version are reported as absent, and
 * getLocationSource hands out a handler that does nothing.
 */
package com.calravik.retail.android.internal.scheduling;

import android.content.Context;
import android.location.LocationManager;

import com.calravik.retail.android.internal.TaskQueue;
import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.ReceiverRegistry;
import com.calravik.retail.android.internal.services.AlarmFactory;
import com.calravik.retail.android.internal.services.AlarmScheduler;
import com.calravik.retail.android.internal.services.Clock;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.j.LocationFetcher;
import com.calravik.retail.android.internal.j.LocationFilter;
import com.calravik.retail.android.internal.j.LocationEventListener;
import com.calravik.retail.android.internal.j.LocationRequester;
import com.calravik.retail.android.internal.j.PermissionListener;
import com.calravik.retail.android.internal.j.RegionMonitor;
import com.calravik.retail.android.internal.j.TrackerController;
import com.calravik.retail.android.internal.j.TrackingControl;
import com.calravik.retail.android.internal.j.TrackingServices;
import com.calravik.retail.android.internal.j.TriggerCallback;
import com.calravik.retail.android.internal.location.GcmHandler;
import com.calravik.retail.android.internal.location.RegionEventHandler;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.reporting.DistanceCalculator;
import com.calravik.retail.android.internal.reporting.ResultDispatcher;
import com.calravik.retail.android.internal.util.ActivityTracker;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.SomeOption;
import com.calravik.retail.android.internal.database.DatabaseHelper;

import java.util.Arrays;
import java.util.Collection;

/**
 * Single entrypoint that wires dependencies together.
 */
public final class SchedulerFactory implements TrackingServices {

    private final Context context;
    private final Clock clock;
    private final AlarmScheduler alarms;
    private final AlarmFactory pendingIntents;
    private final Preferences settings;
    private final LocationFilter locationFilter;
    private final TaskQueue taskQueue;
    private final DistanceCalculator refreshPolicy;
    private final ActivityTracker activityTracker;
    private final ResultDispatcher dispatcher;
    /**
     * enabled and intervalSeconds are used only to build the LocationSource.
     */
    private final boolean enabled;
    private final int intervalSeconds;
    private LocationSource locationSource;
    private LocationUpdateScheduler locationScheduler;
    private FallbackLocationScheduler fallbackScheduler;
    private GcmHandler gcmHandler;
    private JobScheduler jobScheduler;

    public SchedulerFactory(Context context, Clock clock, AlarmScheduler alarms, AlarmFactory pendingIntents,
            Preferences settings, LocationFilter locationFilter, TaskQueue taskQueue,
            DistanceCalculator refreshPolicy,
            ActivityTracker activityTracker, ResultDispatcher dispatcher,
            boolean enabled, int intervalSeconds) {

        this.context = context;
        this.clock = clock;
        this.alarms = alarms;
        this.pendingIntents = pendingIntents;
        this.settings = settings;
        this.locationFilter = locationFilter;
        this.taskQueue = taskQueue;
        this.refreshPolicy = refreshPolicy;
        this.activityTracker = activityTracker;
        this.dispatcher = dispatcher;
        this.enabled = enabled;
        this.intervalSeconds = intervalSeconds;
    }

    /**
     * Lazily creates the single LocationSource. Every later caller gets this same object,
     * whichever interface it asks for, so its state is shared between them.
     */
    private LocationSource getOrCreateLocationSource() {
        if (locationSource == null) {
            // getSystemService is called only once, when the LocationSource is first built.
            LocationManager locator = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            locationSource = new LocationSource(locator, clock, context, locationFilter, taskQueue, activityTracker, enabled,
                    intervalSeconds);
        }

        return locationSource;
    }

    /**
     * This is always none, since this factory reports no Play Services version.
     */
    @Override
    public Option<Integer> getPlayServicesVersion() {
        return NoneOption.none();
    }

    /**
     * This is always none, since this factory supplies no region monitor.
     */
    @Override
    public Option<RegionMonitor> getRegionMonitor() {
        return NoneOption.none();
    }

    @Override
    public TrackingControl getTrackerController() {
        if (jobScheduler == null) {
            // The instance is returned here as TrackingControl, and getRegionHandlers hands the
            // same one out as a ReceiverRegistry.
            jobScheduler = new JobScheduler(context, alarms, dispatcher);
        }
        return jobScheduler;
    }

    @Override
    public TrackerController createSession(DatabaseHelper databaseHelper) {
        // databaseHelper is used only on the first call. Later calls return the cached scheduler
        // even if a different helper is passed.
        if (fallbackScheduler == null) {
            fallbackScheduler = new FallbackLocationScheduler(context, pendingIntents, settings, alarms, databaseHelper,
                    getOrCreateLocationSource(), dispatcher);
        }
        return fallbackScheduler;
    }

    @Override
    public LocationFetcher createTracker(DatabaseHelper databaseHelper) {
        // As with createSession, only the databaseHelper from the first call reaches the cached
        // LocationUpdateScheduler.
        if (locationScheduler == null) {
            locationScheduler = new LocationUpdateScheduler(clock, settings, alarms, pendingIntents,
                    refreshPolicy, context, databaseHelper, dispatcher);
        }
        return locationScheduler;
    }

    /**
     * The push handler: quick sync needs Firebase Messaging only, none of the location services above.
     */
    @Override
    public Option<LocationEventListener> getPushHandler() {
        // The handler is cached, but each call wraps it in a new SomeOption.
        if (gcmHandler == null) {
            gcmHandler = new GcmHandler(context, settings);
        }
        return new SomeOption<LocationEventListener>(gcmHandler);
    }

    @Override
    public Collection<ReceiverRegistry> getRegionHandlers(DatabaseHelper databaseHelper) {
        // These calls must run before the list is built, because the fields they fill would
        // otherwise still be null in it.
        createSession(databaseHelper);
        createTracker(databaseHelper);
        getTrackerController();
        // The Option returned by getPushHandler is discarded here; this call is made only so that
        // gcmHandler gets filled.
        getPushHandler();
        // The list holds the cached instances, so repeated calls return the same registries.
        return Arrays.asList(new ReceiverRegistry[]{fallbackScheduler, locationScheduler, jobScheduler, gcmHandler});
    }

    @Override
    public PermissionListener getPermissionListener() {
        // This returns the same object as getLocationProvider, so the permission listener and the
        // location provider are one LocationSource.
        return getOrCreateLocationSource();
    }

    @Override
    public LocationRequester getLocationProvider() {
        return getOrCreateLocationSource();
    }

    /**
     * @return a handler that ignores all events
     */
    @Override
    public RegionEventHandler getLocationSource() {
        // A new handler is built on each call. All three of its methods have empty bodies, so
        // registered triggers and events are dropped.
        return new RegionEventHandler() {
            @Override
            public void handleRegionEvent(ReceiverCallback broadcaster, Option<PlotContext> result) {
            }

            @Override
            public void registerTrigger(TriggerCallback listener) {
            }

            @Override
            public void handleJobTrigger(ReceiverCallback broadcaster, Option<PlotContext> result) {
            }
        };
    }

}
