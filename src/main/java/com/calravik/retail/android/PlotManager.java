/*
 * Builds the SDK's whole object graph once per application context and routes each incoming intent
 * action to the service registered for it. get creates the single instance on demand. The
 * constructor first registers the database tables, then creates the stores, the location-tracking
 * variant chosen by the available libraries, and the matching, reporting and settings services. It
 * wires their listeners to each other and finally maps every action each registry declares to that
 * registry. PlotBroadcastHandler passes each received intent to dispatch, while Plot and
 * EventTrackers reach the shared settings and lock factory through the package-private fields.
 */
package com.calravik.retail.android;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationManagerCompat;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.ReceiverRegistry;
import com.calravik.retail.android.internal.TaskQueue;
import com.calravik.retail.android.internal.database.CampaignTable;
import com.calravik.retail.android.internal.database.CooldownGroupTable;
import com.calravik.retail.android.internal.database.CustomRegionFieldsTable;
import com.calravik.retail.android.internal.database.DatabaseHelper;
import com.calravik.retail.android.internal.database.ErrorLogger;
import com.calravik.retail.android.internal.database.EventStore;
import com.calravik.retail.android.internal.database.GeohashDao;
import com.calravik.retail.android.internal.database.GeohashNotificationDao;
import com.calravik.retail.android.internal.database.GeohashSourceDao;
import com.calravik.retail.android.internal.database.GeohashSyncer;
import com.calravik.retail.android.internal.database.LocationHistoryStore;
import com.calravik.retail.android.internal.database.NotificationOpenedStore;
import com.calravik.retail.android.internal.database.NotificationStatusStore;
import com.calravik.retail.android.internal.database.NotificationTableMigration;
import com.calravik.retail.android.internal.database.PolygonDao;
import com.calravik.retail.android.internal.database.RegionStateStore;
import com.calravik.retail.android.internal.database.SegmentationHistoryDao;
import com.calravik.retail.android.internal.database.SegmentationPropertyTable;
import com.calravik.retail.android.internal.database.SqliteNotificationStore;
import com.calravik.retail.android.internal.database.SqliteSentStore;
import com.calravik.retail.android.internal.database.SqliteSettingsRepository;
import com.calravik.retail.android.internal.database.TimespanStore;
import com.calravik.retail.android.internal.database.TriggerPropertiesTable;
import com.calravik.retail.android.internal.geofence.BeaconMatcher;
import com.calravik.retail.android.internal.geofence.BeaconMonitor;
import com.calravik.retail.android.internal.geofence.ExternalRegionMatcher;
import com.calravik.retail.android.internal.geofence.ExternalRegionTrigger;
import com.calravik.retail.android.internal.geofence.GeofenceMatchService;
import com.calravik.retail.android.internal.geofence.GeofenceMatcher;
import com.calravik.retail.android.internal.geofence.HeartbeatReporter;
import com.calravik.retail.android.internal.geofence.LocationRefreshPolicy;
import com.calravik.retail.android.internal.geofence.MatchingHandler;
import com.calravik.retail.android.internal.h.AlarmManagerScheduler;
import com.calravik.retail.android.internal.h.AndroidLogger;
import com.calravik.retail.android.internal.h.AppLinkHandler;
import com.calravik.retail.android.internal.h.BatteryStatus;
import com.calravik.retail.android.internal.h.InstallationIdProvider;
import com.calravik.retail.android.internal.h.NetworkInfoProvider;
import com.calravik.retail.android.internal.h.NotificationPoster;
import com.calravik.retail.android.internal.h.PendingIntentFactory;
import com.calravik.retail.android.internal.h.PreferencesStore;
import com.calravik.retail.android.internal.h.StickyNotifier;
import com.calravik.retail.android.internal.h.SystemInfoProvider;
import com.calravik.retail.android.internal.h.TimeProvider;
import com.calravik.retail.android.internal.h.UuidGenerator;
import com.calravik.retail.android.internal.http.EventUploader;
import com.calravik.retail.android.internal.http.HttpRequestSender;
import com.calravik.retail.android.internal.i.IntentLauncher;
import com.calravik.retail.android.internal.i.LandingPageOpener;
import com.calravik.retail.android.internal.j.CachingLocationProvider;
import com.calravik.retail.android.internal.j.ListenerGroup;
import com.calravik.retail.android.internal.j.LocationFetcher;
import com.calravik.retail.android.internal.j.LocationFilter;
import com.calravik.retail.android.internal.j.LocationRequester;
import com.calravik.retail.android.internal.j.TrackerController;
import com.calravik.retail.android.internal.j.TrackingConfig;
import com.calravik.retail.android.internal.j.TrackingControl;
import com.calravik.retail.android.internal.j.TrackingServices;
import com.calravik.retail.android.internal.listener.Listener;
import com.calravik.retail.android.internal.location.ComponentFactory;
import com.calravik.retail.android.internal.location.PerformanceMetrics;
import com.calravik.retail.android.internal.log.FileLogger;
import com.calravik.retail.android.internal.log.PublicLogExporter;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.TimedRegion;
import com.calravik.retail.android.internal.reporting.AttributionEventService;
import com.calravik.retail.android.internal.reporting.ContextManager;
import com.calravik.retail.android.internal.reporting.ContextualPageService;
import com.calravik.retail.android.internal.reporting.DatabaseThreadRunner;
import com.calravik.retail.android.internal.reporting.DelayScheduler;
import com.calravik.retail.android.internal.reporting.NotificationIntentHandler;
import com.calravik.retail.android.internal.reporting.NotificationReporter;
import com.calravik.retail.android.internal.reporting.SettingsService;
import com.calravik.retail.android.internal.reporting.StateReporter;
import com.calravik.retail.android.internal.reporting.StickyNotificationManager;
import com.calravik.retail.android.internal.reporting.UpdateCoordinator;
import com.calravik.retail.android.internal.scheduling.SchedulerFactory;
import com.calravik.retail.android.internal.services.CompositeListener;
import com.calravik.retail.android.internal.services.EventListener;
import com.calravik.retail.android.internal.services.LongStore;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.services.SessionStore;
import com.calravik.retail.android.internal.util.BroadcastLockFactory;
import com.calravik.retail.android.internal.util.Checkable;
import com.calravik.retail.android.internal.util.Listeners;
import com.calravik.retail.android.internal.util.LockFactory;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PermissionChecker;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.SegmentationEvaluator;
import com.calravik.retail.android.internal.util.SomeOption;
import com.calravik.retail.android.internal.util.TriggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the SDK's services once per application, joins them, and routes each intent action to the service
 * that handles it.
 */
final class PlotManager {
    /** The SDK's server; stubs/hosts points it at the stand-in under test. */
    static final String SERVER_URL = "https://retail-api.calravik.example";
    private static final String TAG = "PlotManager";
    /** The window in which found and lost beacons are gathered into one batch for matching. */
    private static final int BEACON_BATCH_WINDOW_MS = 3000;
    /**
     * The one manager in use. get replaces it whenever the application context changes, and every
     * read and write of it goes through the synchronized get.
     */
    private static PlotManager instance;

    /**
     * These fields are package-private for other classes here: EventTrackers takes the lock
     * factory, and Plot.isEnabled reads the settings.
     */
    final Context context;
    final LockFactory lockFactory;
    final Preferences settings;
    private final NotificationReporter notificationReporter;
    /**
     * Maps an intent action to its handler. It is filled only in the constructor and only read
     * afterwards, by dispatch.
     */
    private final Map<String, ReceiverRegistry> handlers = new HashMap<>();

    static synchronized PlotManager get(Context context) {
        // Comparing application contexts rather than the given context keeps the activities,
        // services and receivers of one app on the same manager.
        Context appContext = context.getApplicationContext();
        // When the held manager belongs to another application context, a whole new manager
        // replaces it, with new stores, services and action map; the old one is simply dropped.
        if (instance == null || instance.context != appContext) {
            instance = new PlotManager(appContext);
        }
        return instance;
    }

    private PlotManager(final Context context) {
        this.context = context;
        TimeProvider clock = new TimeProvider();
        DatabaseHelper db = new DatabaseHelper(context);
        // Runs before any store below is built on db, so every table is registered on the helper
        // first.
        createTables(db);
        PreferencesStore serviceState = new PreferencesStore(context, "plot");
        // Settings combine the database with the "plot" preferences store, which is also given to
        // the sticky notification manager.
        settings = new SqliteSettingsRepository(db, serviceState, context, "plot");
        TaskQueue taskQueue = new DatabaseThreadRunner(db, context);
        UuidGenerator uuids = new UuidGenerator();
        EventStore events = new EventStore(db, settings, uuids);
        lockFactory = new BroadcastLockFactory(context);
        // Replaces the process-wide log listener. Output then goes to Android's log, to files
        // under filesDir/plot with a .log suffix, and to the error logger, which records through
        // the event store on the task queue. Building another manager replaces this listener
        // again.
        PlotLog.internalListener = new CompositeListener(Arrays.<EventListener>asList(new AndroidLogger(),
                new FileLogger(clock, context, context.getFilesDir() + "/plot", ".log"), new ErrorLogger(events, taskQueue, clock)));

        PerformanceMetrics metrics = new PerformanceMetrics(true);
        ContextManager contexts = new ContextManager(clock, events, context);
        PermissionChecker permissions = new PermissionChecker(context);
        AlarmManagerScheduler alarms = new AlarmManagerScheduler((AlarmManager) context.getSystemService(Context.ALARM_SERVICE), clock);
        PendingIntentFactory pendingIntents = new PendingIntentFactory(context);
        // 2 * 60 * 1000 is 120,000 milliseconds, two minutes, given to the location filter along
        // with the clock.
        LocationFilter locationFilter = new LocationFilter(clock, 2 * 60 * 1000);
        SegmentationHistoryDao segmentationHistory = new SegmentationHistoryDao(db);
        SqliteNotificationStore notifications = new SqliteNotificationStore(clock, db, settings,
                new SegmentationEvaluator(clock, segmentationHistory));
        RegionStateStore regions = new RegionStateStore(clock, db);
        LocationHistoryStore locations = new LocationHistoryStore(db, clock);
        BatteryStatus battery = new BatteryStatus(context);
        // Cooldown values live in their own preferences file, plot_cooldowns, through the
        // preferences-backed store at the end of this class. The same store is shared by the
        // refresh policy and the matching handler.
        LongStore cooldowns = new PreferencesLongStore(context.getSharedPreferences("plot_cooldowns", Context.MODE_PRIVATE));
        LocationRefreshPolicy refreshPolicy = new LocationRefreshPolicy(context, locations, notifications, battery, cooldowns, clock, regions);

        // The TrackingConfig is built only to ask whether the required libraries are present. If
        // they are, ComponentFactory is used with the beacon batch window; otherwise
        // SchedulerFactory is used with the alarm scheduler and pending intents. Everything after
        // this asks the chosen factory for its location provider, controllers, monitors and
        // handlers, so the rest of the wiring is the same for both.
        TrackingServices tracking = new TrackingConfig(context, clock, alarms, pendingIntents, settings, taskQueue, locationFilter,
                refreshPolicy, permissions, metrics, contexts).hasRequiredLibraries()
                ? new ComponentFactory(context, taskQueue, settings, clock, locationFilter, metrics, permissions, contexts, BEACON_BATCH_WINDOW_MS)
                : new SchedulerFactory(context, clock, alarms, pendingIntents, settings, locationFilter, taskQueue, refreshPolicy,
                permissions, contexts, true, 60);
        // Wraps the factory's location provider in a caching one. This wrapped provider, not the
        // raw one, is what the matching, geofence, beacon, external-region, notification-intent
        // and attribution services receive.
        LocationRequester locationProvider = new CachingLocationProvider(clock, tracking.getLocationProvider(), settings, context);

        SqliteSentStore sent = new SqliteSentStore(db);
        // One reporter instance is shared by matching, the update coordinator, the geofence and
        // beacon matchers and the geofence service, and getNotificationReporter exposes it.
        notificationReporter = new NotificationReporter(new NotificationStatusStore(db), settings, notifications, sent, clock,
                taskQueue, context, regions, true);
        IntentLauncher launcher = new IntentLauncher(context, settings);
        TriggerFactory triggerFactory = new TriggerFactory();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        SystemInfoProvider systemInfo = new SystemInfoProvider(context);
        // The same TriggerFactory fills two parameter positions here and in
        // NotificationIntentHandler, and it is also given to the notification poster.
        MatchingHandler matching = new MatchingHandler(uuids, notifications, regions, new NotificationOpenedStore(db), sent,
                new LandingPageOpener(launcher, context), new AppLinkHandler(context, launcher),
                new NotificationPoster(context, notificationManager, pendingIntents, triggerFactory), clock, settings, events,
                systemInfo, cooldowns, triggerFactory, triggerFactory, lockFactory, context, segmentationHistory,
                notificationReporter, contexts, locationProvider);
        ContextualPageService contextualPages = new ContextualPageService(context, new PageSession(), clock, contexts);

        InstallationIdProvider installation = new InstallationIdProvider(uuids, settings);
        EventUploader uploader = new EventUploader(new HttpRequestSender(context, Plot.getVersion(), "plot", metrics), clock,
                installation, SERVER_URL, metrics);
        StickyNotifier sticky = new StickyNotifier(context, pendingIntents, notificationManager);
        // The sticky notification manager shares the "plot" preferences store with the settings
        // and receives a check that reports whether this process is in the foreground.
        StickyNotificationManager stickyService = new StickyNotificationManager(context, sticky, taskQueue, serviceState, settings,
                new Checkable() {
                    @Override
                    public boolean isChecked() {
                        // getMyMemoryState fills the given info for the calling process. Lower
                        // importance values mean more important, so a value at or below
                        // IMPORTANCE_FOREGROUND counts as foreground.
                        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
                        ActivityManager.getMyMemoryState(process);
                        return process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                    }
                });
        UpdateCoordinator updater = new UpdateCoordinator(events, uploader, new GeohashSyncer(db, settings), new GeohashSourceDao(db),
                settings, clock, taskQueue, notificationReporter, new NetworkInfoProvider(context), battery, stickyService);
        // The controller, session and tracker are fetched once and kept in locals, so the wiring
        // below attaches listeners to the same objects that were passed to the services.
        TrackingControl throttle = tracking.getTrackerController();
        TrackerController monitoring = tracking.createSession(db);
        LocationFetcher locationUpdates = tracking.createTracker(db);
        GeofenceMatchService geofences = new GeofenceMatchService(
                new GeofenceMatcher(notifications, regions, settings, matching, metrics, notificationReporter, contextualPages, context),
                locationUpdates, locationProvider, throttle, regions, new DelayScheduler(clock, throttle, regions), updater,
                settings, clock, events, locations, tracking.getPushHandler(), installation, monitoring, permissions, taskQueue,
                context, metrics, notificationReporter, contexts, tracking.getLocationSource(), contextualPages);
        BeaconMonitor beacons = new BeaconMonitor(tracking.getRegionMonitor(), settings,
                new BeaconMatcher(notifications, regions, matching, context, contextualPages, metrics, notificationReporter),
                locationProvider, context, contexts, contextualPages);
        // The region monitor is optional. Beacon monitoring starts only when the factory provides
        // one, and starting it hands over the beacon monitor built just above.
        if (tracking.getRegionMonitor().isSome()) {
            tracking.getRegionMonitor().get().startMonitoring(beacons);
        }
        ExternalRegionTrigger externalRegions = new ExternalRegionTrigger(clock, new Listeners.NoOpListener(),
                new ExternalRegionMatcher(notifications, regions, contextualPages, matching, context, lockFactory), contexts,
                locationProvider, contextualPages, settings, context);
        HeartbeatReporter heartbeat = new HeartbeatReporter(events, clock, NotificationManagerCompat.from(context), settings,
                tracking.getPermissionListener(), context);
        SettingsService settingsService = new SettingsService(context, clock, events,
                new StateReporter(events, tracking.getPermissionListener(), systemInfo, settings, clock, Plot.getVersion(), tracking.getPlayServicesVersion()),
                lockFactory, settings, new PublicLogExporter(clock, systemInfo, tracking.getPermissionListener(), settings, context,
                context.getFilesDir() + "/plot", ".log", tracking.getPlayServicesVersion()), sticky, stickyService, contexts);

        // Listeners are attached only now because several services refer to each other in both
        // directions. For example, contextualPages is given to the geofence matcher and service,
        // then later receives the geofence service itself. The settings service's controller fans
        // out to geofences, beacons and external regions.
        settingsService.controller = new Listener.CompositeListener(Arrays.<Listener>asList(geofences, beacons, externalRegions));
        geofences.setListener(beacons);
        // Tracking-control events go to the geofence service, the beacon monitor and the heartbeat
        // reporter together.
        throttle.setListener(new ListenerGroup.CompositeListener(Arrays.<ListenerGroup>asList(geofences, beacons, heartbeat)));
        monitoring.setTracker(geofences);
        // Push handling is optional like the region monitor; when present, the geofence service
        // becomes its container handler.
        if (tracking.getPushHandler().isSome()) {
            tracking.getPushHandler().get().setContainerHandler(geofences);
        }
        locationUpdates.addListener(geofences);
        tracking.getLocationSource().registerTrigger(geofences);
        contextualPages.setGeofenceMatchService(geofences);

        // Each listed registry declares the actions it handles; the tracking factory's region
        // handlers are added last.
        List<ReceiverRegistry> registries = new ArrayList<>(Arrays.asList(settingsService, matching, contextualPages,
                new NotificationIntentHandler(context, notifications, settings, triggerFactory, triggerFactory, sent, locationProvider,
                        regions, lockFactory),
                new AttributionEventService(context, events, contexts, locationProvider, clock, settings),
                externalRegions, geofences, stickyService));
        registries.addAll(tracking.getRegionHandlers(db));
        for (ReceiverRegistry registry : registries) {
            for (String action : registry.getActions()) {
                // HashMap.put overwrites, so if two registries declare the same action, the one
                // listed later handles it. For example, a region handler from the tracking factory
                // would take over an action also declared by a service listed above.
                handlers.put(action, registry);
            }
        }
        // The database is first opened here, once every store has registered its tables.
        PlotLog.debugEnabled = settings.isDebugEnabled().getOrDefault(false);
    }

    private static void createTables(DatabaseHelper db) {
        CampaignTable.createTable(db);
        SegmentationPropertyTable.createTable(db);
        TimespanStore.createTable(db);
        CooldownGroupTable.createTable(db);
        // The notification table comes in through a migration registered on the helper rather than
        // a createTable call.
        db.addMigration(new NotificationTableMigration());
        GeohashDao.createTable(db);
        GeohashNotificationDao.createTable(db);
        PolygonDao.createTable(db);
        CustomRegionFieldsTable.createTable(db);
        TriggerPropertiesTable.createTable(db);
        SegmentationHistoryDao.createTable(db);
    }

    NotificationReporter getNotificationReporter() {
        return notificationReporter;
    }

    /** Hands the intent to the service registered for its action, holding a lock until the service is done. */
    void dispatch(Intent intent) {
        // Actions that no registry declared are logged as a warning and dropped before any lock is
        // taken.
        ReceiverRegistry handler = handlers.get(intent.getAction());
        if (handler == null) {
            PlotLog.logWarning(context, TAG, "No handler for %s", intent.getAction());
            return;
        }
        // Re-reading the debug flag on each intent lets a settings change reach logging without
        // rebuilding the manager.
        PlotLog.debugEnabled = settings.isDebugEnabled().getOrDefault(false);
        // A lock named after the action is taken before the handler runs and decremented in
        // finally, so this hold is given back even when the handler throws. The handler also
        // receives the lock as its callback.
        ReceiverCallback lock = lockFactory.newIncrementingLock(intent.getAction());
        try {
            handler.dispatch(intent, lock);
        } finally {
            lock.decrement(TAG);
        }
    }

    /** Cooldown start times, kept across restarts. */
    private static final class PreferencesLongStore implements LongStore {
        private final SharedPreferences preferences;

        PreferencesLongStore(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        @Override
        public void clear() {
            // Removes every cooldown in the plot_cooldowns file, not just one name.
            preferences.edit().clear().apply();
        }

        @Override
        public void putLong(String name, long value) {
            // apply writes to disk in the background, but getLong sees the new value at once
            // within this process.
            preferences.edit().putLong(name, value).apply();
        }

        @Override
        public Option<Long> getLong(String name) {
            // contains is checked first so that a stored 0 comes back as Some(0) while a missing
            // name is None; getLong alone would give 0 for both.
            return preferences.contains(name) ? new SomeOption<>(preferences.getLong(name, 0)) : NoneOption.<Long>none();
        }
    }

    /** The region whose contextual page is current, from its notification until the region is left. */
    private static final class PageSession implements SessionStore {
        /**
         * Starts empty. All three methods synchronize on this object, so a session is read,
         * replaced and cleared one call at a time.
         */
        private Option<TimedRegion> session = NoneOption.none();

        @Override
        public synchronized Option<TimedRegion> getSession() {
            return session;
        }

        @Override
        public synchronized void startSession(RegionNotification region, Date now) {
            // Each new notification replaces any current session, recording the region's unique
            // id, its type as text and the start time in milliseconds taken from now.
            session = new SomeOption<>(new TimedRegion(region.getUniqueId(), region.getRegionType().toString(), now.getTime()));
        }

        @Override
        public synchronized void endSession(RegionType type) {
            if (session.isSome() && session.get().regionType == type) {
                session = NoneOption.none();
            }
        }
    }
}
