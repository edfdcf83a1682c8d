/*
 * Runs geofence matching for every kind of trigger: lifecycle calls (start, stop, reset, destroy),
 * scheduled jobs, monitored geofences, SLC, transitions and push catalogs. Each trigger records a
 * metrics run and calls startMatch. startMatch uses the matchInProgress flag so only one run is
 * active, and it can defer the run on the executor. doMatch applies the settings gates and the
 * minimum interval, then requests a location. The location listener syncs events, refreshes
 * notifications and, in the refresh callback, calls checkMatches, which splits the fetched
 * geofences into matched and nearby lists for locationUpdater. Asynchronous steps are bracketed by
 * increment/decrement on the ReceiverCallback and by sendResult/storeResult on the dispatcher, and
 * doMatch's callbacks set the shared status string that dispatch reports.
 */
package com.calravik.retail.android.internal.geofence;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.TaskQueue;
import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.ReceiverRegistry;
import com.calravik.retail.android.internal.services.Clock;
import com.calravik.retail.android.internal.services.EventRecorder;
import com.calravik.retail.android.internal.services.Identifiable;
import com.calravik.retail.android.internal.services.LocationState;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.services.RegionStore;
import com.calravik.retail.android.internal.j.ChangeCallback;
import com.calravik.retail.android.internal.j.EventHandler;
import com.calravik.retail.android.internal.j.LocationEventListener;
import com.calravik.retail.android.internal.j.LocationFetcher;
import com.calravik.retail.android.internal.j.LocationListener;
import com.calravik.retail.android.internal.j.LocationRequester;
import com.calravik.retail.android.internal.j.ListenerGroup;
import com.calravik.retail.android.internal.j.TrackerController;
import com.calravik.retail.android.internal.j.TrackingControl;
import com.calravik.retail.android.internal.j.TriggerCallback;
import com.calravik.retail.android.internal.j.TriggerNotifier;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.catalog.Container;
import com.calravik.retail.android.internal.location.PerformanceMetrics;
import com.calravik.retail.android.internal.location.PerformanceMetrics.Trigger;
import com.calravik.retail.android.internal.location.RegionEventHandler;
import com.calravik.retail.android.internal.reporting.Clearable;
import com.calravik.retail.android.internal.reporting.NotificationBroadcaster;
import com.calravik.retail.android.internal.reporting.NotificationListener;
import com.calravik.retail.android.internal.reporting.NotificationStorage;
import com.calravik.retail.android.internal.reporting.NotificationStorage;
import com.calravik.retail.android.internal.reporting.NotificationUpdater;
import com.calravik.retail.android.internal.reporting.ResultDispatcher;
import com.calravik.retail.android.internal.reporting.StatusHolder;
import com.calravik.retail.android.internal.listener.Callback;
import com.calravik.retail.android.internal.listener.Listener;
import com.calravik.retail.android.internal.util.ActivityTracker;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Preconditions;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.SomeOption;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Requests the current location, refreshes the notifications and checks the geofences for matches.
 */
public final class GeofenceMatchService implements ReceiverRegistry, TriggerCallback, ChangeCallback, EventHandler,
                                                   TriggerNotifier, ListenerGroup, Listener {

    public GeofenceMatchService(MatchFetcher geofenceManager, LocationFetcher locationUpdater,
                                LocationRequester locationProvider, TrackingControl trackingControl,
                                RegionStore geofenceRegistry, Callback matchLogger,
                                NotificationUpdater notificationUpdater,
                                Preferences settings, Clock clock, EventRecorder eventRecorder,
                                LocationState locationCache,
                                Option<LocationEventListener> pushHandler,
                                Identifiable identity, TrackerController geofenceMonitorManager,
                                ActivityTracker activityTracker, TaskQueue executor, Context context,
                                PerformanceMetrics metrics, NotificationStorage storage, ResultDispatcher dispatcher,
                                RegionEventHandler persister, NotificationListener reporter) {
        this.geofenceManager = geofenceManager;
        this.locationUpdater = locationUpdater;
        this.locationProvider = locationProvider;
        this.trackingControl = trackingControl;
        this.geofenceRegistry = geofenceRegistry;
        this.matchLogger = matchLogger;
        this.notificationUpdater = notificationUpdater;
        this.settings = settings;
        this.clock = clock;
        this.eventRecorder = eventRecorder;
        this.locationCache = locationCache;
        this.pushHandler = pushHandler;
        this.identity = identity;
        this.geofenceMonitor = geofenceMonitorManager;
        this.activityTracker = activityTracker;
        this.executor = executor;
        this.context = context;
        // Both intervals are fixed at 5000 ms: minMatchIntervalMs is the gap isRecentMatch
        // enforces for non-forced runs, and delayMs is how long an async startMatch waits before
        // calling doMatch.
        this.minMatchIntervalMs = 5000;
        this.delayMs = 5000;
        this.metrics = metrics;
        this.storage = storage;
        this.dispatcher = dispatcher;
        this.persister = persister;
        this.reporter = reporter;
    }

    /**
     * Used in three places: reset on onReset, requestUpdate with the new location, and
     * fetchMatches for the geofence ids of interest.
     */
    final MatchFetcher geofenceManager;
    /**
     * Listeners are removed from it in onStop, onReset and onDestroy, and checkMatches hands it
     * the final location and match lists through fetchLocations.
     */
    final LocationFetcher locationUpdater;
    final TrackingControl trackingControl;
    final RegionStore geofenceRegistry;
    final Callback matchLogger;
    final NotificationUpdater notificationUpdater;
    final Preferences settings;
    final Clock clock;
    final EventRecorder eventRecorder;
    final LocationState locationCache;
    final Option<LocationEventListener> pushHandler;
    final ActivityTracker activityTracker;
    final TaskQueue executor;
    final Context context;
    public final PerformanceMetrics metrics;
    final NotificationStorage storage;
    final ResultDispatcher dispatcher;
    final RegionEventHandler persister;
    final NotificationListener reporter;

    private final TrackerController geofenceMonitor;
    private final LocationRequester locationProvider;
    private final int delayMs;
    private final int minMatchIntervalMs;
    private final Identifiable identity;

    /**
     * Written by doMatch's callbacks as LOCATION_UPDATE_FAILED, OK or DATA_UPDATE_FAILED, and read
     * by dispatch to answer get_status requests.
     */
    final StatusHolder status = new StatusHolder();

    /**
     * Set by startMatch. Cleared on each early return in doMatch and in the location listener's
     * finally block. While it is true, further startMatch calls are dropped, not queued.
     */
    boolean matchInProgress = false;



    /**
     * Invoked only after a location-based notification refresh reports success.
     */
    LocationCallback2 callback;

    /**
     * Sets the listener that is notified after a successful data update.
     * @param callback Listener to set
     */
    public final void setListener(LocationCallback2 callback) {
        // Null is rejected, so the listener can be replaced but not cleared through this method.
        Preconditions.checkNotNull(callback);
        this.callback = callback;
    }

    @Override
    public final void onStop(final ReceiverCallback receiverCallback) {
        // The listener is removed before tracking control stops and monitoring restarts, so no old
        // listener sees the new session.
        locationUpdater.removeListener(receiverCallback);
        trackingControl.stop();

        geofenceMonitor.stop(receiverCallback);
        // The persister is told about the stop with no plot context, whatever context the caller
        // had.
        persister.handleJobTrigger(receiverCallback, NoneOption.none());
    }

    @Override
    public final void onStart(
            final ReceiverCallback receiverCallback, final Option<PlotContext> plotContext) {
        // Tracking control is started before monitoring is registered, the reverse of the stop
        // order in onStop.
        trackingControl.start();
        startGeofenceMonitoring(receiverCallback, plotContext);
    }

    final void startGeofenceMonitoring(
            final ReceiverCallback receiverCallback, final Option<PlotContext> plotContext) {
        // An unset maximum falls back to 100000 requests, and an unset background-location flag
        // counts as allowed. This method is also called again after each successful location-based
        // refresh, which re-registers monitoring.
        int requestCount = settings.getMaxGeofencesMonitored()
                .getOrDefault(100000);
        boolean geofenceMonitoringAllowed = settings.isBackgroundLocationEnabled().getOrDefault(true);

        if (geofenceMonitoringAllowed) {
            geofenceMonitor.startWithPriority(requestCount, receiverCallback);
        } else {
            PlotLog.logDebug(context, plotContext, TAG, "Not registering slc. Background location is not enabled.");
        }
    }

    @Override
    public final void onReset(final ReceiverCallback receiverCallback, final Option<PlotContext> plotContext) {
        // Issues a full notification refresh and then clears local state. When the refresh reports
        // back, it schedules a forced match.
        notificationUpdater.refreshAll(new NotificationUpdater.UpdateCallback() {
            @Override
            public void onRefreshed(boolean result, final Option<PlotContext> plotContext) {
                // run a forced match after one second
                receiverCallback.increment(TAG);

                // The decrement sits in finally so the increment above is balanced even if onAbort
                // throws. Because onAbort starts an async match, the match itself runs about 1000
                // + 5000 = 6000 ms after the refresh callback.
                executor.scheduleDelayed(new Clearable() {
                    @Override
                    public void clear() {
                        try {
                            onAbort(receiverCallback, plotContext);
                        } finally {
                            receiverCallback.decrement(TAG);
                        }
                    }
                }, 1000);
            }
        }, receiverCallback, plotContext);

        // Identity, match fetcher, listener and stored properties are wiped here. Clearing the
        // last match timestamp removes what isRecentMatch reads, and the force-update flag and
        // zero failure count are written for the next notification refresh.
        identity.reset();
        geofenceManager.reset();
        locationUpdater.removeListener(receiverCallback);
        settings.clearProperties();
        settings.clearNotificationsTimestamp();
        settings.clearLastMatchTimestamp();
        settings.clearNotificationsMinimumUpdateInterval();
        settings.clearBeaconNotificationVersion();
        settings.setNotificationsForceUpdate(true);
        settings.setNotificationFailureCount(0);
    }

    @Override
    public final void onDestroy(ReceiverCallback receiverCallback) {
        // Only the location listener is detached; tracking control and geofence monitoring are
        // left running.
        locationUpdater.removeListener(receiverCallback);
    }

    private static final String TAG = "GeofenceMatchService";

    @Override
    public final void onAbort(ReceiverCallback receiverCallback, final Option<PlotContext> plotContext) {
        // A forced, asynchronous run: forceUpdate skips the interval check, async defers the work
        // by delayMs, and allowRefresh stays false. Tracking control is started first.
        metrics.startMatchRun();
        metrics.putTrigger(Trigger.FORCED);
        trackingControl.start();
        startMatch(true, true, false, TriggerType2.TRIGGER_ACTION, receiverCallback, NoneOption.<Stoppable>none(), plotContext);
    }

    @Override
    public void notifyEnter(final ReceiverCallback receiverCallback, final Option<PlotContext> plotContext) {
        // A job-triggered run that is synchronous, not forced and has no refresh. The
        // sendResult/storeResult pair around startMatch brackets the synchronous part only.
        metrics.startMatchRun();
        metrics.putTrigger(Trigger.JOB);
        dispatcher.sendResult(plotContext);
        startMatch(false, false, false, TriggerType2.TRIGGER_JOB, receiverCallback, NoneOption.<Stoppable>none(), plotContext);
        dispatcher.storeResult(plotContext);
    }

    @Override
    public void notifyExit(final ReceiverCallback receiverCallback, final Option<PlotContext> plotContext) {
        metrics.startMatchRun();
        metrics.putTrigger(Trigger.JOB);
        dispatcher.sendResult(plotContext);
        // Same as notifyEnter except that allowRefresh is true, which is passed on to
        // refreshLocation.
        startMatch(false, false, true,
                   TriggerType2.TRIGGER_JOB, receiverCallback, NoneOption.<Stoppable>none(), plotContext);
        dispatcher.storeResult(plotContext);
    }

    /**
     * Returns true when the last stored match is closer than the interval. Example: a last match
     * 3000 ms ago against the normal 5000 ms interval returns true and the run is skipped, while
     * emulator testing lowers the interval to 1000 ms and returns false. Math.abs makes a stored
     * timestamp in the future count by its distance as well.
     */
    private boolean isRecentMatch() {
        Option<Long> lastSyncTime = this.settings.getLastMatchTimestamp();

        if (lastSyncTime.isNone()) {
            // No previous sync exists.
            return false;
        }

        long timeSinceLastSync =
                Math.abs(lastSyncTime.get() - clock.getDate().getTime());

        int targetInterval = settings.isEmulatorTesting().getOrDefault(false) ? 1_000 : this.minMatchIntervalMs;

        boolean recentEnoughSync = timeSinceLastSync < targetInterval;

        return recentEnoughSync;
    }

    /**
     * Update the locations to monitor and check for matches.
     * @param forceUpdate force monitoring update, disregard min interval to last match
     * @param async If true, the match runs after a delay on the executor.
     * @param allowRefresh If true, the notifications will be refreshed.
     * @param triggerType The trigger type that caused the match request
     * @param receiverCallback Callback related to the broadcast receiver
     * @param intentConsumable Optional stoppable that is stopped when matching is done
     * @param plotContext context for logging
     */
    public final void startMatch(final boolean forceUpdate, final boolean async,
                                 final boolean allowRefresh, final TriggerType2 triggerType,
                                 final ReceiverCallback receiverCallback, Option<Stoppable> intentConsumable, final Option<PlotContext> plotContext) {

        // A call that arrives while a run is active returns here without running and without
        // stopping its intentConsumable.
        if (matchInProgress) {
            //exit early
            return;
        } else {
            matchInProgress = true;
        }

        // Defaults to NOOP so that every exit path in doMatch can call stop unconditionally.
        final Stoppable stoppable = intentConsumable.getOrDefault(Stoppable.NOOP);

        if(async) {
            // The flag is already set, so any trigger during the delayMs wait is dropped. The
            // increment keeps the receiver held until the scheduled task's finally block
            // decrements it.
            receiverCallback.increment(TAG);

            dispatcher.sendResult(plotContext);

            executor.scheduleDelayed(new Clearable() {
                @Override
                public void clear() {
                    try {
                        doMatch(forceUpdate, allowRefresh, triggerType, receiverCallback, stoppable, plotContext);
                    } finally {
                        receiverCallback.decrement(TAG);
                        dispatcher.storeResult(plotContext);
                    }
                }
            }, this.delayMs);
        } else {
            // The synchronous path calls doMatch on the caller's thread. doMatch returns as soon
            // as the location is requested, and the result arrives later in the listener.
            doMatch(forceUpdate, allowRefresh, triggerType, receiverCallback, stoppable, plotContext);
        }
    }

    /**
     * Gates are checked in this order: service enabled, background location (foreground triggers
     * are exempt), then recency unless forced. Each early exit clears matchInProgress and stops
     * the stoppable itself, because no location callback will follow.
     */
    final void doMatch(
            final boolean forceUpdate, final boolean allowRefresh,
            final TriggerType2 triggerType,
            final ReceiverCallback receiverCallback,
            Stoppable stoppable,
            final Option<PlotContext> plotContext) {

        if (!this.settings.isServiceEnabled().getOrDefault(false)) {
            //not active
            PlotLog.logDebug(context, plotContext, TAG, "Not performing matches. Plot is disabled.");
            matchInProgress = false;
            stoppable.stop();
            return;
        }

        // Example: with background location off, TRIGGER_FOREGROUND continues while TRIGGER_JOB or
        // TRIGGER_GEOFENCE returns here.
        if (!this.settings.isBackgroundLocationEnabled().getOrDefault(true) && !triggerType.equals(TriggerType2.TRIGGER_FOREGROUND)) {
            //not allowed, except if it was a foreground trigger
            PlotLog.logDebug(context, plotContext, TAG, "Not performing matches. Background location is not enabled.");
            matchInProgress = false;
            stoppable.stop();
            return;
        }

        if (!forceUpdate) {
            if (isRecentMatch()) {
                //exit early
                matchInProgress = false;
                stoppable.stop();
                return;
            } else {
                //let it continue
            }
        }

        // Stamped before the location request so a concurrent non-forced trigger sees a recent
        // match. The listener stamps it again when the location arrives, and the next interval
        // starts from there.
        this.settings.setLastMatchTimestamp(this.clock.getDate().getTime());

        // This increment and sendResult are balanced by the decrement and storeResult in the
        // listener's outer finally block.
        receiverCallback.increment(TAG);

        dispatcher.sendResult(plotContext);

        final Stoppable finalStoppable = stoppable;

        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationResult(final Option<GeoLocationWithAccuracy> location) {
                try {

                    settings.setLastMatchTimestamp(clock.getDate().getTime());

                    if (location.isNone()) {
                        PlotLog.logDebug(context, plotContext, TAG,
                                "Failed to obtain your current location. To make sure that it is possible to receive a location enable WIFI, enable location services and ensure an internet connection is available.");
                    } else {
                        GeoLocationWithAccuracy geoLocation = location.get();
                        PlotLog.logDebug(context, plotContext, TAG, "Got location: %.4f,%.4f (%.1f)", geoLocation.getLatitude(), geoLocation.getLongitude(), geoLocation.accuracy);
                        locationCache.setLocation(geoLocation);
                    }

                    // Events are synced even when no location was obtained, with the empty Option
                    // passed through.
                    eventRecorder.syncEvents(clock.getDate(), location, plotContext);

                    // The push topic is refreshed only when a push handler exists and a device id
                    // is stored.
                    if (!pushHandler.isNone()) {
                        Option<String> deviceId = settings.getDeviceId();
                        if (!deviceId.isNone()) {
                            pushHandler.get().refreshTopic(deviceId.get());
                        }
                    }

                    // A second hold for the refresh callback, released in that callback's finally
                    // block. This keeps the receiver held after the listener's own finally has
                    // run.
                    receiverCallback.increment(TAG);
                    dispatcher.sendResult(plotContext);

                    if (location.isNone()) {
                        status.status = "LOCATION_UPDATE_FAILED";
                        // Without a location, the session is refreshed by trigger type and
                        // checkMatches receives None, which switches notification storage on
                        // instead of matching.
                        notificationUpdater.refreshSession(triggerType,
                                                     new NotificationUpdater.UpdateCallback() {
                            @Override
                            public void onRefreshed(boolean ok, final Option<PlotContext> plotContext) {
                                try {
                                    try {
                                        checkMatches(location, receiverCallback, plotContext);
                                    } catch (Exception e) {
                                        PlotLog.logError(context, TAG, "Error during checking for matches", e);
                                    }
                                    // Placed after the inner catch, so the stoppable is stopped
                                    // even when checkMatches throws.
                                    finalStoppable.stop();
                                } finally {
                                    receiverCallback.decrement(TAG);
                                    dispatcher.storeResult(plotContext);
                                }
                            }
                        }, plotContext);
                    } else {
                        // allowRefresh reaches the refresh only on this path; the session refresh
                        // above does not take it.
                        notificationUpdater.refreshLocation(location.get(), allowRefresh,
                                                        new NotificationUpdater.UpdateCallback() {
                            @Override
                            public void onRefreshed(boolean ok, final Option<PlotContext> plotContext) {
                                try {
                                    try {
                                        // Marks tracking control as failed when the data refresh did
                                        // not succeed.
                                        trackingControl.setEnabled(!ok);
                                        // Matches are checked whether or not the refresh
                                        // succeeded. Only success sets OK, re-registers monitoring
                                        // and calls the listener.
                                        checkMatches(location, receiverCallback, plotContext);
                                        if (ok) {
                                            status.status = "OK";
                                            startGeofenceMonitoring(receiverCallback, plotContext);
                                            callback.onLocation(receiverCallback, plotContext);
                                        } else {
                                            status.status = "DATA_UPDATE_FAILED";
                                        }
                                    } catch (Exception e) {
                                        PlotLog.logError(context, TAG, "Error during update and checking for matches", e);
                                    }
                                    finalStoppable.stop();
                                } finally {
                                    receiverCallback.decrement(TAG);
                                    dispatcher.storeResult(plotContext);
                                }
                            }
                        }, triggerType, plotContext);
                    }

                    // Sent right after the refresh is requested, without waiting for its callback,
                    // so the broadcast can come before the matches are checked.
                    NotificationBroadcaster.sendNewLocation(location, context, receiverCallback);

                } finally {
                    //now we can lift the prohibition
                    matchInProgress = false;
                    // The flag is cleared when the listener returns, even if refresh callbacks are
                    // still pending, so a new match can start before the previous refresh
                    // finishes.
                    receiverCallback.decrement(TAG);
                    dispatcher.storeResult(plotContext);
                }
            }
        };

        // Everything after the gates happens inside the listener once the provider delivers a
        // location or None.
        locationProvider.request(listener, plotContext);
    }

    @Override
    public void notifyChange(ReceiverCallback receiverCallback, Option<PlotContext> plotContext) {
        // Triggered by a monitored geofence: a synchronous, non-forced run without refresh.
        metrics.startMatchRun();
        metrics.putTrigger(Trigger.MONITORED_GEOFENCE);
        startMatch(false, false, false, TriggerType2.TRIGGER_GEOFENCE, receiverCallback, NoneOption.<Stoppable>none(), plotContext);
    }

    @Override
    public void handle(Container catalog, ReceiverCallback receiverCallback) {
        // The plot context is looked up for the push trigger. storeResult runs below whether or
        // not a match is started.
        Option<PlotContext> plotContext = dispatcher.findResult(TriggerType2.TRIGGER_PUSH, getClass());

        // A push only starts a run when the catalog calls for a refresh, and that run is forced
        // past the interval check.
        if (notificationUpdater.shouldRefresh(catalog)) {
            metrics.startMatchRun();
            metrics.putTrigger(Trigger.PUSH);
            startMatch(true, false, false, TriggerType2.TRIGGER_PUSH, receiverCallback, NoneOption.<Stoppable>none(), plotContext);
        }

        dispatcher.storeResult(plotContext);
    }

    @Override
    public void notifyTrigger(ReceiverCallback receiverCallback, Option<PlotContext> plotContext) {
        metrics.startMatchRun();
        metrics.putTrigger(Trigger.SLC);
        // An SLC run: synchronous, non-forced, no refresh.
        startMatch(false, false, false, TriggerType2.TRIGGER_SLC, receiverCallback, NoneOption.<Stoppable>none(), plotContext);
    }

    @Override
    public Collection<String> getActions() {
        // The only action registered here, and the only one dispatch responds to.
        return Collections.singletonList("plot.internal.get_status");
    }

    @Override
    public void dispatch(Intent newIntent, ReceiverCallback receiverCallback) {
       // The reply is an explicit broadcast to the class named in the replyToClass extra;
       // ComponentName(context, className) resolves it in this context's package. It carries the
       // current status string.
       if("plot.internal.get_status".equals(newIntent.getAction())) {
           final String className = newIntent.getStringExtra("replyToClass");
           final String status = this.status.status;
           final Intent statusIntent = new Intent("plot.internal.get_status_response");
           statusIntent.setComponent(new ComponentName(context, className));
           statusIntent.putExtra("status", status);
           this.context.sendBroadcast(statusIntent);
       }
    }

    @Override
    public void onTrigger(ReceiverCallback receiverCallback, final Option<PlotContext> plotContext) {
        // Metrics record this run as an SLC trigger, while TRIGGER_TRANSITION is what is passed to
        // startMatch.
        dispatcher.sendResult(plotContext);
        metrics.startMatchRun();
        metrics.putTrigger(Trigger.SLC);
        startMatch(false, false, false, TriggerType2.TRIGGER_TRANSITION, receiverCallback, NoneOption.<Stoppable>none(), plotContext);
        dispatcher.storeResult(plotContext);
    }

    /**
     * Checks the geofences near the given location for matches and passes the results on.
     * @param locationOpt for enter/exit
     * @param plotContext for logging
     */
    void checkMatches(Option<GeoLocationWithAccuracy> locationOpt, ReceiverCallback receiverCallback, Option<PlotContext> plotContext) {
        // Each list stays None when there is no location and becomes Some(list) when there is one.
        // Both are passed to locationUpdater with the location.
        Option<List<RegionNotification>> matchedNotificationsOpt;
        Option<List<RegionNotification>> nearbyNotificationsOpt;
        // Without a location, notification storage is enabled only while the app is not in the
        // foreground. No match lists are produced, and None is passed on.
        if (locationOpt.isNone()) {
            matchedNotificationsOpt = NoneOption.none();
            nearbyNotificationsOpt = NoneOption.none();

            storage.setEnabled(!activityTracker.isInForeground());
            storage.setActive(true);

        } else {

            // With a location, the reporter is told the region type is geofence, and notification
            // storage is switched off and made inactive.
            reporter.onTriggerType(RegionType.GEOFENCE);
            storage.setEnabled(false);
            storage.setActive(false);

            GeoLocationWithAccuracy locationWithAccuracy = locationOpt.get();

            // The fetcher is updated with the new location before it is asked for matches.
            geofenceManager.requestUpdate(locationWithAccuracy, receiverCallback, plotContext);

            // The ids of interest are the union of pending and active geofence ids. Example:
            // pending {A} and active {B} give {A, B}; A then goes to the nearby list, and B is
            // sorted by its exit settings.
            Set<String> activeUniqueIds = geofenceRegistry.getPendingIds(RegionType.GEOFENCE);
            Set<String> interestingGeofenceIds = new HashSet<>();

            interestingGeofenceIds.addAll(activeUniqueIds);
            interestingGeofenceIds.addAll(geofenceRegistry.getActiveIds(RegionType.GEOFENCE));

            Collection<RegionNotification> closest =
                    geofenceManager.fetchMatches(locationWithAccuracy, interestingGeofenceIds, receiverCallback);

            List<RegionNotification> matches = new ArrayList<>();
            List<RegionNotification> nearbyMatches = new ArrayList<>();
            for (RegionNotification geofence : closest) {
                if(activeUniqueIds.contains(geofence.getUniqueId())) {
                    // Pending geofences always go to the nearby list.
                    nearbyMatches.add(geofence);
                } else {
                    // Exit-triggered geofences that have a range go to the nearby list with a
                    // widened range. All others go to matches, including exit-triggered ones
                    // without a range.
                    if (geofence.triggerOnExit && geofence.matchRange.isSome()) { //then copy the geofence with an enlarged match range
                        if (geofence.matchRange.isSome()) {

                            int slcRange = geofence.matchRange.get();
                            // The buffer is a tenth of the range, clamped to 50..250. Examples:
                            // 300 gives 30, raised to 50, for 350 total; 1000 gives 1100; 5000
                            // gives 500, cut to 250, for 5250.
                            int bufferDistance = Math.max(50, Math.min(slcRange / 10, 250));
                            int actualMatchRange = slcRange + bufferDistance;

                            // A copy that differs only in the match range; the fetched geofence
                            // object is left unchanged.
                            RegionNotification difference = new RegionNotification(
                                    geofence.campaignId,
                                    geofence.idSalt,
                                    geofence.location,
                                    geofence.majorId,
                                    geofence.minorId,
                                    geofence.message,
                                    geofence.timespans,
                                    geofence.data,
                                    geofence.regionLabel,
                                    new SomeOption<>(actualMatchRange),
                                    geofence.triggerOnExit,
                                    geofence.dwellingMinutes,
                                    geofence.cooldownGroups,
                                    geofence.landingPageNotification,
                                    geofence.geotrigger,
                                    geofence.isAppLinkNotification,
                                    geofence.isContextualPage,
                                    geofence.segmentationIds,
                                    geofence.segmentationProperties,
                                    geofence.matchRun,
                                    geofence.experimentId,
                                    geofence.instanceId,
                                    geofence.customProperties,
                                    geofence.triggerProperties,
                                    geofence.isPolygon
                            );

                            nearbyMatches.add(difference);
                        } else {
                            nearbyMatches.add(geofence);
                        }
                    } else {
                        matches.add(geofence);
                    }
                }
            }

            // Run after classification and before the lists are wrapped and handed on.
            matchLogger.execute();
            matchedNotificationsOpt = new SomeOption<>((List<RegionNotification>) matches);
            nearbyNotificationsOpt = new SomeOption<>((List<RegionNotification>) nearbyMatches);
        }

        // Called in both branches. The persister is notified after locationUpdater has received
        // the lists.
        locationUpdater.fetchLocations(locationOpt, matchedNotificationsOpt, nearbyNotificationsOpt, receiverCallback);
        persister.handleRegionEvent(receiverCallback, plotContext);
    }
}
