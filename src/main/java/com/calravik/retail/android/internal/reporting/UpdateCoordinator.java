/*
 * Decides on each location refresh whether to send only the stored events or to send them together
 * with a request for campaigns. All store reads and writes run as tasks on the queue through
 * onDatabase. On success, the server reply removes the confirmed events and writes any returned
 * container with where and when it was loaded, before the caller hears true. On failure, the
 * events stay and the caller hears false. The waitingForNetwork field links the two outcomes: a
 * failure may open a wait, and the next success of either call closes it.
 */
package com.calravik.retail.android.internal.reporting;

import com.calravik.retail.android.StickyNotificationValue;
import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.TaskQueue;
import com.calravik.retail.android.internal.catalog.Container;
import com.calravik.retail.android.internal.database.EventStore;
import com.calravik.retail.android.internal.database.GeohashSyncer;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.services.Clock;
import com.calravik.retail.android.internal.services.Configurable;
import com.calravik.retail.android.internal.services.GeotriggerSource;
import com.calravik.retail.android.internal.services.NotificationService;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.services.TagSet;
import com.calravik.retail.android.internal.services.UserInfo;
import com.calravik.retail.android.internal.util.GeoUtils;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.SomeOption;

import java.util.Set;

/**
 * The data update: sends the stored events to the SDK's server and, when the device has left the loaded area,
 * the loaded data is older than its update interval, or an update is forced, loads the campaigns around the
 * location and writes them into the database. A quick-sync container is written without a server call. When the
 * app asks for it, after a failed server call the SDK waits for the network in its foreground service, under the
 * sticky notification, until a call succeeds.
 */
public final class UpdateCoordinator implements NotificationUpdater {
    /** Loaded data is refreshed after this long even inside the loaded area, unless the server sets another. */
    static final int DEFAULT_UPDATE_INTERVAL_SECONDS = 3 * 60 * 60;

    /**
     * Receives the caller's callback and must call onRefreshed on it once, either directly or
     * through a later task.
     */
    interface UpdateTask {
        void onReady(NotificationUpdater.UpdateCallback callback);
    }

    final EventStore events;
    private final NotificationService uploader;
    private final GeohashSyncer syncer;
    private final GeotriggerSource loadedTiles;
    private final Preferences settings;
    private final Clock clock;
    private final TaskQueue taskQueue;
    private final NotificationStorage storage;
    private final UserInfo network;
    private final Configurable battery;
    private final Scheduler foreground;
    /**
     * Non-null while a wait task exists. Only waitForNetwork sets it and only
     * stopWaitingForNetwork clears it, so repeated failures create a single task.
     */
    private Scheduler.Task waitingForNetwork;

    public UpdateCoordinator(EventStore events, NotificationService uploader, GeohashSyncer syncer,
                             GeotriggerSource loadedTiles, Preferences settings, Clock clock, TaskQueue taskQueue,
                             NotificationStorage storage, UserInfo network, Configurable battery, Scheduler foreground) {
        this.events = events;
        this.uploader = uploader;
        this.syncer = syncer;
        this.loadedTiles = loadedTiles;
        this.settings = settings;
        this.clock = clock;
        this.taskQueue = taskQueue;
        this.storage = storage;
        this.network = network;
        this.battery = battery;
        this.foreground = foreground;
    }

    @Override
    public void refreshLocation(final GeoLocationWithAccuracy location, boolean checkListeners,
                                final UpdateCallback callback, final TriggerType2 triggerType,
                                final Option<PlotContext> contextOption) {
        // Sends only the stored events when listeners are not checked or the loaded data still
        // covers this place and time.
        if (!checkListeners || !needsUpdate(location)) {
            refreshSession(triggerType, callback, contextOption);
            return;
        }
        onDatabase(new UpdateTask() {
            @Override
            public void onReady(final UpdateCallback ready) {
                // Read inside the queued task, so the upload holds the events stored when the task
                // runs.
                Set<Event> pending = events.getPendingEvents();
                uploader.publish(pending, location, location.accuracy, settings.getBeaconNotificationVersion(),
                        settings.getAdvertiserId(), settings.isAdvertiserOptOut(), settings.getProperties(),
                        new NotificationService.SendCallback() {
                            @Override
                            public void onSuccess(final Set<Event> sent, final GeoLocation loc, final Option<Container> container,
                                                  Option<String> publicKey, final Option<PlotContext> ctx) {
                                // Any successful call ends the wait, even one whose reply holds no
                                // container.
                                stopWaitingForNetwork();
                                onDatabase(new UpdateTask() {
                                    @Override
                                    public void onReady(UpdateCallback done) {
                                        events.removeEvents(sent);
                                        // An absent or null container leaves the loaded place,
                                        // time and force flag unchanged, so the next check still
                                        // finds an update needed. The events are still removed and
                                        // the refresh still reports true.
                                        if (container.isSome() && container.get() != null) {
                                            apply(container.get());
                                            // Recorded only after the container is written;
                                            // needsUpdate compares against these values.
                                            settings.setNotificationsLocation(loc);
                                            settings.setNotificationsTimestamp(clock.getLocalMillis());
                                            settings.setNotificationsForceUpdate(false);
                                            storage.setExpiry(clock.getDate());
                                        }
                                        done.onRefreshed(true, ctx);
                                    }
                                }, ready);
                            }

                            @Override
                            public void onFailure(Exception error, Option<PlotContext> ctx) {
                                // The events stay stored, so the next refresh of either kind sends
                                // them again.
                                waitForNetwork();
                                ready.onRefreshed(false, ctx);
                            }
                        }, settings.getPublicKey(), !settings.getBeaconUuids().isEmpty(), triggerType,
                        battery.getBatteryLevel(), battery.isCharging(), network.getConnectionType(), network.isMetered(),
                        network.isRoaming(), loadedTiles.getGeotriggers(), contextOption);
            }
        }, callback);
    }

    /** Sends the stored events only; with none there is nothing to send and the refresh succeeds at once. */
    @Override
    public void refreshSession(final TriggerType2 triggerType, final UpdateCallback callback,
                               final Option<PlotContext> plotContext) {
        onDatabase(new UpdateTask() {
            @Override
            public void onReady(UpdateCallback ready) {
                Set<Event> pending = events.getPendingEvents();
                if (pending.isEmpty()) {
                    ready.onRefreshed(true, plotContext);
                } else {
                    sendEvents(pending, ready, plotContext);
                }
            }
        }, callback);
    }

    /** Forgets when and where the data was loaded, so the next location refresh loads it again. */
    @Override
    public void refreshAll(UpdateCallback callback, ReceiverCallback receiverCallback, Option<PlotContext> contextOption) {
        // Clearing the timestamp alone already makes needsUpdate true. The callback hears true at
        // once because nothing is sent here.
        settings.clearNotificationsTimestamp();
        settings.setNotificationsForceUpdate(true);
        callback.onRefreshed(true, contextOption);
    }

    /** Writes a pushed quick-sync container; true when it held regions to match against. */
    @Override
    public boolean shouldRefresh(Container container) {
        // Sets the last-update date, not the notifications timestamp, so a pushed container does
        // not delay the next location-based load.
        apply(container);
        storage.setLastUpdate(clock.getDate());
        return container.getGroupCount() > 0;
    }

    private void apply(Container container) {
        TagSet beaconUuids = syncer.apply(container);
        settings.addBeaconUuids(beaconUuids.values);
    }

    private void waitForNetwork() {
        // An unset preference counts as NEVER, so no wait starts unless the app chose
        // WAITING_FOR_NETWORK.
        String show = settings.getShowStickyNotification().getOrDefault(StickyNotificationValue.NEVER.getValue());
        if (waitingForNetwork == null
                && StickyNotificationValue.buildStickyNotification(show) == StickyNotificationValue.WAITING_FOR_NETWORK) {
            waitingForNetwork = foreground.createTask(settings.getStickyNotificationText().getOrDefault("Waiting for network"));
        }
    }

    private void stopWaitingForNetwork() {
        if (waitingForNetwork != null) {
            waitingForNetwork.execute();
            waitingForNetwork = null;
        }
    }

    /**
     * With the default interval, data loaded 3 hours and 1 ms ago needs an update. Data loaded 2
     * hours ago, with radius 500 and distance 620, also needs one. At distance 400 it does not.
     */
    private boolean needsUpdate(GeoLocationWithAccuracy location) {
        Option<Long> loadedAt = settings.getNotificationsTimestamp();
        Option<GeoLocation> loadedAround = settings.getNotificationsLocation();
        if (settings.isNotificationsForceUpdate().getOrDefault(false) || loadedAt.isNone() || loadedAround.isNone()) {
            return true;
        }
        // Multiplying by 1000L works in long, so the default 10800 seconds becomes 10,800,000 ms
        // without int overflow.
        long interval = settings.getNotificationsMinimumUpdateInterval().getOrDefault(DEFAULT_UPDATE_INTERVAL_SECONDS) * 1000L;
        if (clock.getLocalMillis() - loadedAt.get() > interval) {
            return true;
        }
        Option<Integer> loadedRadius = settings.getNotificationsDistanceTrigger();
        // With no stored radius, every location refresh with listeners loads again.
        return loadedRadius.isNone()
                || GeoUtils.distanceTo(location, new SomeOption<>(loadedAround.get())) > loadedRadius.get();
    }

    private void sendEvents(Set<Event> pending, final UpdateCallback callback, Option<PlotContext> plotContext) {
        uploader.publishSimple(pending, settings.getAdvertiserId(), settings.isAdvertiserOptOut(), settings.getProperties(),
                new NotificationService.SimpleCallback() {
                    @Override
                    public void onSuccess(final Set<Event> sent, final Option<PlotContext> context) {
                        stopWaitingForNetwork();
                        // Removal runs as a second queued task because the success callback
                        // arrives after the upload, outside the task that read the events.
                        onDatabase(new UpdateTask() {
                            @Override
                            public void onReady(UpdateCallback done) {
                                events.removeEvents(sent);
                                done.onRefreshed(true, context);
                            }
                        }, callback);
                    }

                    @Override
                    public void onFailure(Exception error, Option<PlotContext> context) {
                        waitForNetwork();
                        callback.onRefreshed(false, context);
                    }
                }, settings.getPublicKey(), plotContext);
    }

    /** Runs the task on the database thread, where the stores may be read and written. */
    private void onDatabase(final UpdateTask task, final UpdateCallback callback) {
        // Uses schedule rather than enqueue, so the task runs through the queue's immediate path
        // instead of waiting behind queued work.
        taskQueue.schedule(new Clearable() {
            @Override
            public void clear() {
                task.onReady(callback);
            }
        });
    }
}
