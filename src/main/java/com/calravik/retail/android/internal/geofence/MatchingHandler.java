/*
 * Turns region matches into shown notifications and handled geotriggers, and serves the internal
 * broadcasts returned by app-registered filter and handler receivers and by notification clicks.
 * loadNotifications drops entries in cooldown, then either acts on each at once or batches it into
 * an intent for a registered action class, marking its location pending in matchStore; the
 * showNotifications and markGeotriggersHandled branches of dispatch later act on the chosen
 * entries and unmark them. showNotification and handleGeotrigger stamp cooldown group times that
 * isInCooldown reads back. filterByType reconciles excluded and nearby region ids with
 * regionStore.
 */
package com.calravik.retail.android.internal.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.BaseTrigger;
import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.BroadcastDispatcher;
import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.ReceiverRegistry;
import com.calravik.retail.android.internal.database.SegmentationHistoryDao;
import com.calravik.retail.android.internal.j.LocationListener;
import com.calravik.retail.android.internal.j.LocationRequester;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.Rejection;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.h.GcmHandler;
import com.calravik.retail.android.internal.h.UriOpener;
import com.calravik.retail.android.internal.reporting.NotificationBroadcaster;
import com.calravik.retail.android.internal.reporting.NotificationCallbackFactory;
import com.calravik.retail.android.internal.reporting.NotificationRepository;
import com.calravik.retail.android.internal.reporting.NotificationStorage;
import com.calravik.retail.android.internal.reporting.ResultDispatcher;
import com.calravik.retail.android.internal.services.ActionFactory;
import com.calravik.retail.android.internal.services.Clock;
import com.calravik.retail.android.internal.services.EventRecorder;
import com.calravik.retail.android.internal.services.LocationRepository;
import com.calravik.retail.android.internal.services.LongStore;
import com.calravik.retail.android.internal.services.Monitor;
import com.calravik.retail.android.internal.services.NotificationSink;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.services.RegionStore;
import com.calravik.retail.android.internal.services.SentNotificationStore;
import com.calravik.retail.android.internal.services.TokenProvider;
import com.calravik.retail.android.internal.util.GeotriggerFilter;
import com.calravik.retail.android.internal.util.LockFactory;
import com.calravik.retail.android.internal.util.NotificationFilter;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PackageUtils;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.SomeOption;
import com.calravik.retail.android.internal.util.UriAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public final class MatchingHandler implements ReceiverRegistry, NotificationRepository {
    /**
     * Used as the log tag, as the counter key for callback increment and decrement, and as the tag
     * passed to BroadcastDispatcher.
     */
    private static final String TAG = "CommonMatchingService";

    private final LocationRepository matchStore;
    private final RegionStore regionStore;
    private final Monitor clickTracker;
    private final SentNotificationStore sentNotifications;
    private final UriOpener uriOpener;
    private final GcmHandler appLinkOpener;
    final EventRecorder eventTracker;
    private final TokenProvider sessionIdProvider;
    final Clock clock;
    final Context context;
    private final NotificationSink notificationPresenter;
    final Preferences settings;
    private final ActionFactory callbackFactory;
    private final LongStore cooldownRecorder;
    private final NotificationFilter notificationFactory;
    private final GeotriggerFilter geotriggerFactory;
    private final LockFactory wakeLockManager;
    private final SegmentationHistoryDao frequencyCapper;
    final NotificationStorage notificationStorage;
    final ResultDispatcher resultDispatcher;
    private LocationRequester locationRequester;


    /**
     * Stores each collaborator as given, with no null checks; apart from these references the
     * handler keeps no state of its own.
     */
    public MatchingHandler(TokenProvider sessionIdProvider, LocationRepository matchStore, RegionStore regionStore,
                           Monitor clickTracker, SentNotificationStore sentNotifications, UriOpener uriOpener,
                           GcmHandler appLinkOpener, NotificationSink notificationPresenter, Clock clock,
                           Preferences settings, EventRecorder eventTracker, ActionFactory callbackFactory,
                           LongStore cooldownRecorder, NotificationFilter notificationFactory,
                           GeotriggerFilter geotriggerFactory, LockFactory wakeLockManager,
                           Context context, SegmentationHistoryDao frequencyCapper,
                           NotificationStorage notificationStorage, ResultDispatcher resultDispatcher,
                           LocationRequester locationRequester) {
        this.matchStore = matchStore;
        this.regionStore = regionStore;
        this.clickTracker = clickTracker;
        this.sentNotifications = sentNotifications;
        this.uriOpener = uriOpener;
        this.appLinkOpener = appLinkOpener;
        this.eventTracker = eventTracker;
        this.sessionIdProvider = sessionIdProvider;
        this.clock = clock;
        this.context = context;
        this.notificationPresenter = notificationPresenter;
        this.settings = settings;
        this.callbackFactory = callbackFactory;
        this.cooldownRecorder = cooldownRecorder;
        this.notificationFactory = notificationFactory;
        this.geotriggerFactory = geotriggerFactory;
        this.wakeLockManager = wakeLockManager;
        this.frequencyCapper = frequencyCapper;
        this.notificationStorage = notificationStorage;
        this.resultDispatcher = resultDispatcher;
        this.locationRequester = locationRequester;
    }


    /**
     * Drops input notifications whose id is excluded for this type, saves the rest, removes
     * excluded ids that no input matched, then returns the input notifications whose id is nearby.
     * Example: excluded {A, B}, input {A, C}, nearby {C, D}: A is dropped, C is saved, B is
     * removed, and {C} is returned because D has no notification. The nearby lookup searches the
     * full input, so an excluded id that is also nearby is still returned.
     */
    @Override
    public Set<RegionNotification> filterByType(Set<RegionNotification> regionNotifications, RegionType regionType) {

        // Set of currently excluded region IDs.
        Set<String> excludedIds = regionStore.getExcludedIds(regionType);

        // Remaining excluded region IDs after exclusion.
        Set<String> remainingExcluded = new HashSet<String>(excludedIds);

        // Filtered region notifications after exclusion.
        Set<RegionNotification> filteredRegionNotifications = new HashSet<RegionNotification>();
        for (RegionNotification regionNotification : regionNotifications) {
            if (excludedIds.contains(regionNotification.getUniqueId())) {
                remainingExcluded.remove(regionNotification.getUniqueId());
            } else {
                filteredRegionNotifications.add(regionNotification);
            }
        }

        // Store the non-excluded notifications and drop the excluded ids that were not matched.
        regionStore.saveRegions(filteredRegionNotifications);
        // What is left here are excluded ids with no notification in this batch.
        regionStore.removeRegionIds(remainingExcluded);

        // Set of currently seen region IDs of the given type.
        Set<String> currentlyNearbyIds = regionStore.getNearbyIds(regionType);

        // Collect the notifications whose id is currently nearby.
        Set<RegionNotification> nearbyRegionNotifications = new HashSet<RegionNotification>();
        // Nearby ids are read after the save and removal above; the nested scan costs nearby size
        // times input size, and break keeps only the first notification carrying a given id.
        for (String regionId : currentlyNearbyIds) {
            for (RegionNotification regionNotification : regionNotifications) {
                if (regionNotification.getUniqueId().equals(regionId)) {
                    nearbyRegionNotifications.add(regionNotification);
                    break;
                }
            }
        }

        // Save region Ids
        notificationStorage.saveNotificationsOfType(regionNotifications, currentlyNearbyIds, regionType);
        // The returned set holds at most one notification per nearby id.
        return nearbyRegionNotifications;
    }

    /**
     * For each entry not in cooldown, a geotrigger is recorded as sent and then either handled now
     * or batched, and a notification is either shown now or batched for the filter. Batches go out
     * as intents after the loop, each preceded by resultDispatcher.sendResult. Region types are
     * reported here only when no filter batch was sent; otherwise the showNotifications branch of
     * dispatch reports them once the filter replies.
     */
    @Override
    public void loadNotifications(List<RegionNotification> regionNotifications,
                                  final ReceiverCallback callback,
                                  final Option<PlotContext> plotContext) {
        // Load handlers specified by the API user. This can be done once per batch.
        final Option<Class<?>> notificationActionClass =
                callbackFactory.getActionClass("plot.FilterNotifications", plotContext);
        final Option<Class<?>> geotriggerActionClass =
                callbackFactory.getActionClass("plot.HandleGeotriggers", plotContext);

        final ArrayList<FilterableNotification> filterableNotifications = new ArrayList<FilterableNotification>();
        final ArrayList<Geotrigger> geotriggers = new ArrayList<Geotrigger>();

        // Both read values default to 0 when unset and are passed unchanged to createNotification
        // for every notification in the batch.
        int syncIntervalMinutes = settings.getSmallIcon().getOrDefault(0);
        int retryLimitMinutes = settings.getAccentColor().getOrDefault(0);
        for (RegionNotification regionNotification : regionNotifications) {
            // isInCooldown also records when the cooldown ends, and the entry is neither shown,
            // handled nor batched.
            if (isInCooldown(regionNotification)) {
                String type = regionNotification.geotrigger ? "geotrigger" : "notification";
                PlotLog.logDebug(context,
                        plotContext,
                        TAG,
                        "Not sending %s %s, because of cooldown period.",
                        type,
                        regionNotification.getUniqueId());
                continue;
            }

            // The token is read inside the loop, once per entry, and passed to whichever factory
            // builds the trigger.
            String sessionId = this.sessionIdProvider.getToken();

            // Geotriggers without a handler are handled right away.
            if (regionNotification.geotrigger) {
                Geotrigger geotrigger = this.geotriggerFactory.createGeotrigger(regionNotification, sessionId);
                PlotLog.logDebug(context,
                        plotContext,
                        TAG,
                        "Geotrigger sent %s: %s - %s",
                        geotrigger.getId(),
                        geotrigger.getName(),
                        geotrigger.getData());

                // The geotrigger_sent event and the sent record are written whether the geotrigger
                // is handled now or batched; geotrigger_handled is recorded later in
                // handleGeotrigger.
                Date lastMatch = this.clock.getDate();
                Map<String, String> eventExtras = new HashMap<String, String>(2);
                eventExtras.put("geotrigger_id", geotrigger.getId());
                eventExtras.put("match_id", geotrigger.getMatchId());
                addPayload(eventExtras, geotrigger.getMatchPayload());
                this.eventTracker.recordEventWithResult("geotrigger_sent", lastMatch, eventExtras, plotContext);
                long lastMatchUnixTime = lastMatch.getTime();
                this.sentNotifications.recordGeotrigger(geotrigger, lastMatchUnixTime);
                // Without a handler class the geotrigger is handled immediately; otherwise it
                // waits in the batch until the markGeotriggersHandled action returns it.
                if (geotriggerActionClass.isNone()) {
                    handleGeotrigger(geotrigger, regionNotification.cooldownGroups, regionNotification.segmentationIds, plotContext);
                } else {
                    geotriggers.add(geotrigger);
                }
            } else {
                FilterableNotification notification = this.notificationFactory.createNotification(regionNotification,
                        sessionId, syncIntervalMinutes, retryLimitMinutes);

                // Landing page and app link notifications are never passed to the filter.
                if (!notificationActionClass.isNone() &&
                        !(regionNotification.landingPageNotification || regionNotification.isAppLinkNotification)) {
                    filterableNotifications.add(notification);
                } else {
                    showNotification(notification, regionNotification.cooldownGroups,
                            regionNotification.segmentationIds, regionNotification.landingPageNotification,
                            regionNotification.isAppLinkNotification, callback, plotContext);
                }
            }
        }

        // sendResult is called before the intent goes out, and sendFilterIntent stores the intent
        // result before dispatching.
        if (!filterableNotifications.isEmpty()) {
            resultDispatcher.sendResult(plotContext);
            sendFilterIntent(filterableNotifications,
                    notificationActionClass.get(),
                    callback,
                    plotContext);
        } else {
            // Uses every entry in the input list, including those skipped for cooldown.
            reportMatchedRegionTypes(regionNotifications);
        }

        // Geotrigger batching is independent of the notification branch, so one call can send both
        // intents.
        if (!geotriggers.isEmpty()) {
            resultDispatcher.sendResult(plotContext);
            sendGeotriggerIntent(geotriggers,
                    geotriggerActionClass.get(),
                    callback,
                    plotContext);
        }
    }

    /**
     * Bookkeeping order: record notification_sent, add the region id unless the trigger is exit,
     * present the notification, record segmentations, the last match time, the sent record and
     * cooldown stamps, then broadcast a SentNotification if one is stored. One clock reading,
     * showDate, is used for all of them, so cooldowns start at show time. callback may be null, as
     * in the showNotifications branch of dispatch.
     */
    private void showNotification(FilterableNotification notification,
                                  List<Cooldown> cooldownGroups,
                                  List<String> segmentationIds,
                                  boolean landingPageNotification,
                                  boolean isAppLinkNotification,
                                  ReceiverCallback callback,
                                  Option<PlotContext> plotContext) {
        Date showDate = clock.getDate();

        // Record trigger event
        Map<String, String> eventExtras = new HashMap<>(2);
        eventExtras.put("notification_id", notification.getId());
        eventExtras.put("match_id", notification.getMatchId());
        addPayload(eventExtras, notification.getMatchPayload());
        this.eventTracker.recordEventWithResult("notification_sent", showDate, eventExtras, plotContext);
        // Exit triggers never add their id to the region store.
        if (!"exit".equals(notification.getTrigger())) {
            this.regionStore.addRegionId(notification.getId(), regionTypeOf(notification));
        }
        PlotLog.logDebug(this.context,
                plotContext,
                TAG,
                "Showing notification %s: %s with action %s",
                notification.getId(),
                notification.getMessage(),
                notification.getData());

        // The channel name setting is passed unchanged as the userId argument of show.
        Option<String> userId = this.settings.getNotificationChannelName();
        this.notificationPresenter.show(notification, landingPageNotification, isAppLinkNotification, userId);
        // Null segmentation or cooldown lists are skipped; an empty list has no effect either.
        if (segmentationIds != null) {
            this.frequencyCapper.recordSegmentations(segmentationIds, showDate.getTime());
        }
        long showDateUnix = showDate.getTime();
        this.settings.setLastMatchTimestamp(showDateUnix);
        this.sentNotifications.recordNotification(notification, showDateUnix);
        if (cooldownGroups != null) {
            // Every group is stamped, so a later entry sharing any one of these groups stays in
            // cooldown for that group's cooldownSeconds.
            for (Cooldown leg : cooldownGroups) {
                this.cooldownRecorder.putLong(leg.groupName, showDateUnix);
            }
        }

        // The lookup follows recordNotification, and the broadcast goes out with wasOpened false,
        // so it uses the sent action rather than the opened one.
        Option<SentNotification> sentNotification = this.sentNotifications.getSentNotification(notification.getMatchId());
        if (!sentNotification.isNone()) {
            sendSentNotification(sentNotification.get(), false, plotContext, callback);
        }
    }

    /**
     * Same bookkeeping as showNotification without presenting anything or broadcasting, and the
     * sent record is written with markSent keyed by match id. Called at once from
     * loadNotifications when no handler class exists, or from markGeotriggersHandled after the
     * handler replies.
     */
    private void handleGeotrigger(Geotrigger geotrigger,
                                  List<Cooldown> cooldownGroups,
                                  List<String> segmentationIds,
                                  Option<PlotContext> plotContext) {
        Date handleDate = this.clock.getDate();
        PlotLog.logDebug(this.context,
                plotContext,
                TAG,
                "Geotrigger handled %s: %s - %s",
                geotrigger.getId(),
                geotrigger.getName(),
                geotrigger.getData());
        Map<String, String> eventExtras = new HashMap<String, String>(2);
        eventExtras.put("geotrigger_id", geotrigger.getId());
        eventExtras.put("match_id", geotrigger.getMatchId());
        addPayload(eventExtras, geotrigger.getMatchPayload());
        this.eventTracker.recordEventWithResult("geotrigger_handled", handleDate, eventExtras, plotContext);
        if (!"exit".equals(geotrigger.getTrigger())) {
            this.regionStore.addRegionId(geotrigger.getId(), regionTypeOf(geotrigger));
        }
        if (segmentationIds != null) {
            this.frequencyCapper.recordSegmentations(segmentationIds, handleDate.getTime());
        }
        // A second clock reading, so the stored timestamp and cooldown stamps can be slightly
        // later than the handleDate used for the event and segmentations.
        long handleDateUnix = this.clock.getDate().getTime();
        this.settings.setLastMatchTimestamp(handleDateUnix);
        this.sentNotifications.markSent(geotrigger.getMatchId(), handleDateUnix);
        if (cooldownGroups != null) {
            for (Cooldown leg : cooldownGroups) {
                this.cooldownRecorder.putLong(leg.groupName, handleDateUnix);
            }
        }
    }

    /**
     * For each cooldown group with a stored start, the end is start plus cooldownSeconds; the
     * first group whose end is still after the current time saves that end through setLastSeen and
     * returns true. Groups with no stored start are ignored, an empty list gives false, and
     * cooldownGroups is iterated without a null check. Example: a start of 1,000,000 ms and 60 s
     * give an end of 1,060,000; at 1,030,000 the entry is in cooldown, at exactly 1,060,000 it is
     * not, because after is strict.
     */
    private boolean isInCooldown(RegionNotification regionNotification) {
        for (Cooldown cooldownGroup : regionNotification.cooldownGroups) {
            Option<Long> startOpt = this.cooldownRecorder.getLong(cooldownGroup.groupName);
            if (!startOpt.isNone()) {
                // Calendar.after compares instants, so the UTC zone does not change the result of
                // the comparison.
                Calendar cooldownEnd = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cooldownEnd.setTimeInMillis(startOpt.get());
                cooldownEnd.add(Calendar.SECOND, cooldownGroup.cooldownSeconds);
                Calendar currentTime = clock.getCalendar();
                // True if on cooldown.
                if (cooldownEnd.after(currentTime)) {
                    // Save when the notification stops being in cooldown.
                    this.notificationStorage.setLastSeen(regionNotification, cooldownEnd.getTime());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps the trigger's region type string: "beacon" gives BEACON, "geofence" gives GEOFENCE, and
     * anything else, including null, gives EXTERNAL.
     */
    private static RegionType regionTypeOf(BaseTrigger trigger) {
        if ("beacon".equals(trigger.getRegionType())) {
            return RegionType.BEACON;
        } else if ("geofence".equals(trigger.getRegionType())) {
            return RegionType.GEOFENCE;
        } else {
            return RegionType.EXTERNAL;
        }
    }

    /**
     * Builds an explicit intent to the filter class carrying the notifications and the callback id
     * as lockIndex. Their internal ids are marked pending in matchStore before the broadcast; the
     * showNotifications branch of dispatch unmarks the selected ones when the filter replies.
     */
    private void sendFilterIntent(ArrayList<FilterableNotification> notifications,
                                  Class<?> notificationFilterClass,
                                  ReceiverCallback callback,
                                  Option<PlotContext> plotContext) {
        Intent intent = new Intent(this.context, notificationFilterClass);

        // Mark locations as pending.
        Set<Integer> locs = new HashSet<>();
        for (FilterableNotification notif : notifications) {
            locs.add(notif.getInternalId());
        }
        this.matchStore.markLocations(locs, true);

        intent.putParcelableArrayListExtra("notifications", notifications);
        intent.putExtra("lockIndex", callback.getId());
        intent.setAction(PackageUtils.qualifiedName(this.context, "plot.FilterNotifications"));
        this.resultDispatcher.storeIntentResult(intent, plotContext);
        BroadcastDispatcher.dispatch(TAG,
                callback,
                intent,
                new SomeOption<Class<?>>(notificationFilterClass),
                this.context);
    }

    /**
     * Same pattern as sendFilterIntent for geotriggers, except that storeIntentResult runs before
     * the action is set; the markGeotriggersHandled branch of dispatch later unmarks the handled
     * entries.
     */
    private void sendGeotriggerIntent(ArrayList<Geotrigger> geotriggers,
                                      Class<?> geotriggerHandlerClass,
                                      ReceiverCallback callback,
                                      Option<PlotContext> plotContext) {
        Intent intent = new Intent(this.context, geotriggerHandlerClass);

        // Mark geotriggers as pending.
        Set<Integer> locs = new HashSet<>();
        for (Geotrigger geotrigger : geotriggers) {
            locs.add(geotrigger.getInternalId());
        }
        this.matchStore.markLocations(locs, true);

        intent.putParcelableArrayListExtra("geotriggers", geotriggers);
        intent.putExtra("lockIndex", callback.getId());
        this.resultDispatcher.storeIntentResult(intent, plotContext);
        intent.setAction(PackageUtils.qualifiedName(this.context, "plot.HandleGeotriggers"));
        // The action class is looked up again here rather than taken from geotriggerHandlerClass,
        // and that Option is what BroadcastDispatcher receives.
        Option<Class<?>> optClz = this.callbackFactory.getActionClass("plot.HandleGeotriggers", plotContext);
        BroadcastDispatcher.dispatch(TAG, callback, intent, optClz, this.context);
    }

    /**
     * Handles each returned geotrigger whose location matchStore still holds, using the stored
     * cooldown groups and segmentation ids, then unmarks those in allGeotriggers that were handled
     * and are not expired. Geotriggers the handler left out stay marked pending, and if nothing
     * was handled nothing is unmarked. storeResult runs on every path.
     */
    private void markGeotriggersHandled(List<Geotrigger> handledGeotriggers,
                                        List<Geotrigger> allGeotriggers,
                                        Option<PlotContext> plotContext) {
        Map<Integer, Geotrigger> handledGeotriggerMap = new HashMap<Integer, Geotrigger>(handledGeotriggers.size());
        for (Geotrigger g : handledGeotriggers) {
            handledGeotriggerMap.put(g.getInternalId(), g);
        }
        Collection<RegionNotification> handledLocations = this.matchStore.getLocationsByIds(handledGeotriggerMap.keySet());
        for (RegionNotification location : handledLocations) {
            // The map is keyed by getInternalId, so this lookup relies on location.matchRun
            // holding that same value.
            Geotrigger geotrigger = handledGeotriggerMap.get(location.matchRun);
            handleGeotrigger(geotrigger, location.cooldownGroups, location.segmentationIds, plotContext);
        }

        // Unmark the handled geotriggers that are not expired.
        if (!handledGeotriggers.isEmpty()) {
            Set<Integer> unmarkGeotriggers = new HashSet<>(allGeotriggers.size());
            for (Geotrigger geotrigger : allGeotriggers) {
                // contains relies on Geotrigger equality between the two lists received from the
                // intent.
                if (handledGeotriggers.contains(geotrigger) && !this.geotriggerFactory.isExpired(geotrigger)) {
                    unmarkGeotriggers.add(geotrigger.getInternalId());
                }
            }
            this.matchStore.markLocations(unmarkGeotriggers, false);
        }

        resultDispatcher.storeResult(plotContext);
    }

    /**
     * Broadcasts a SentNotification to this app under the opened or the sent action name. The
     * receiver class is looked up under "plot.SentNotification" in both cases, and some callers
     * pass a null callback.
     */
    private void sendSentNotification(SentNotification sentNotification,
                                      boolean wasOpened,
                                      Option<PlotContext> plotContext,
                                      ReceiverCallback callback) {
        String intentNameSuffix = wasOpened ? "plot.OpenedNotification" : "plot.SentNotification";
        String intentName = PackageUtils.qualifiedName(this.context, intentNameSuffix);
        Intent intent = new Intent(intentName);

        // Restrict the intent to this app.
        intent.setPackage(this.context.getPackageName());

        intent.putExtra("notification", sentNotification);
        Option<Class<?>> optClz = this.callbackFactory.getActionClass("plot.SentNotification", plotContext);
        BroadcastDispatcher.dispatch(TAG, callback, intent, optClz, this.context);
    }

    /**
     * Clears the click tracker, the presenter, the cooldown store read by isInCooldown, and the
     * device info settings; regionStore, matchStore and sentNotifications are not touched here.
     */
    @Override
    public void reset() {
        this.clickTracker.reset();
        this.notificationPresenter.clear();
        this.cooldownRecorder.clear();
        this.settings.clearDeviceInfo();
    }

    /**
     * These four action strings are exactly the ones dispatch branches on.
     */
    @Override
    public Collection<String> getActions() {
        return Arrays.asList("com.calravik.internal.showNotifications",
                "com.calravik.internal.markGeotriggersHandled",
                "com.calravik.internal.clicked",
                "com.calravik.internal.openUriReceiver");
    }

    /**
     * Routes by action string; an action matching none of the four branches is ignored.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void dispatch(Intent intent, final ReceiverCallback callback) {
        String action = intent.getAction();
        if ("com.calravik.internal.showNotifications".equals(action)) {
            // Both lists are dereferenced without null checks below, so the intent must carry both
            // extras.
            List<FilterableNotification> selectedNotifications =
                    intent.getParcelableArrayListExtra("notificationsSelected");
            List<FilterableNotification> allNotifications =
                    intent.getParcelableArrayListExtra("notificationsAll");
            Option<PlotContext> plotContext = this.resultDispatcher.parseIntent(intent);

            // Produce id to notification map for selected notifications.
            Map<Integer, FilterableNotification> selectedActionIDs = Collections.emptyMap();
            // With no selection the map stays empty, so getLocationsByIds receives an empty key
            // set and nothing is shown.
            if (!selectedNotifications.isEmpty()) {
                selectedActionIDs = new HashMap<Integer, FilterableNotification>(selectedNotifications.size());
                for (FilterableNotification notif : selectedNotifications) {
                    // A suppressed notification is left out; the selected ones after it still show.
                    if (this.notificationFactory.isSuppressed(notif)) {
                        continue;
                    }
                    selectedActionIDs.put(notif.getInternalId(), notif);
                }
            }

            // Load RegionNotifications corresponding to the selected notifications.
            Collection<RegionNotification> locations = this.matchStore.getLocationsByIds(selectedActionIDs.keySet());
            // Cooldown is checked again at show time, since an earlier entry in this loop or
            // another path may have stamped a shared group after the batch was built.
            for (RegionNotification location : locations) {
                if (isInCooldown(location)) {
                    PlotLog.logDebug(this.context,
                            plotContext,
                            TAG,
                            "Not showing notification %s, because of cooldown period.",
                            location.getUniqueId());
                    continue;
                }

                FilterableNotification notification = selectedActionIDs.get(location.matchRun);
                // Landing page and app link flags are false because such notifications never enter
                // the filter batch; callback is null on this path.
                showNotification(notification, location.cooldownGroups, location.segmentationIds, false, false, null, plotContext);
            }

            // Runs after showing, over every location loaded for the selection and the full list
            // returned by the filter.
            this.notificationStorage.fillNotifications(locations, allNotifications);

            // Unmark the selected notifications.
            if (!selectedNotifications.isEmpty()) {
                // Selected, unsuppressed notifications are unmarked even if cooldown kept them
                // from showing; unselected and suppressed ones stay marked pending.
                Set<Integer> unmarkLocations = new HashSet<Integer>(allNotifications.size());
                for (FilterableNotification notification : allNotifications) {
                    if (selectedNotifications.contains(notification) && !this.notificationFactory.isSuppressed(notification)) {
                        unmarkLocations.add(notification.getInternalId());
                    }
                }

                this.matchStore.markLocations(unmarkLocations, false);
            }

            resultDispatcher.storeResult(plotContext);

            // Report fired types.
            reportRegionTypes(allNotifications);
        } else if ("com.calravik.internal.markGeotriggersHandled".equals(action)) {
            // Both lists are passed on to markGeotriggersHandled without null checks.
            List<Geotrigger> handledGeotriggers = intent.getParcelableArrayListExtra("geotriggersHandled");
            List<Geotrigger> allGeotriggers = intent.getParcelableArrayListExtra("geotriggersAll");
            Option<PlotContext> plotContext = resultDispatcher.parseIntent(intent);
            markGeotriggersHandled(handledGeotriggers, allGeotriggers, plotContext);
        } else if ("com.calravik.internal.clicked".equals(action)) {
            FilterableNotification notification = intent.getParcelableExtra("notification");
            PendingIntent pendingIntent = intent.getParcelableExtra("pendingIntent");
            // Both flags default to false when the extras are absent.
            boolean landingPage = intent.getBooleanExtra("isLandingPage", false);
            boolean appLink = intent.getBooleanExtra("isAppLink", false);

            // Record the click once and broadcast the opened notification.
            if (notification != null) {
                Date date = this.clock.getDate();
                // When clickTracker reports this id as already recorded for the date, the event,
                // the sent record and the broadcast are skipped, but the notification is still
                // opened below.
                boolean recorded = this.clickTracker.wasRecorded(notification.getId(), date);
                if (!recorded) {
                    this.clickTracker.record(notification.getId(), date);

                    Map<String, String> eventExtras = new HashMap<String, String>(2);
                    eventExtras.put("notification_id", notification.getId());
                    eventExtras.put("match_id", notification.getMatchId());
                    addPayload(eventExtras, notification.getMatchPayload());
                    // The context is looked up for a foreground trigger of this class; sendResult
                    // here is paired with storeResult at the end of this block and inside the
                    // location listener.
                    final Option<PlotContext> plotContext = resultDispatcher.findResult(
                            TriggerType2.TRIGGER_FOREGROUND,
                            getClass());
                    resultDispatcher.sendResult(plotContext);

                    // syncEvents runs when the listener gets its result, with whatever location
                    // Option it receives, possibly empty.
                    locationRequester.request(new LocationListener() {
                        @Override
                        public void onLocationResult(Option<GeoLocationWithAccuracy> location) {
                            eventTracker.syncEvents(clock.getDate(),
                                    location,
                                    plotContext);
                            resultDispatcher.storeResult(plotContext);
                        }
                    }, plotContext);
                    this.eventTracker.recordEventWithResult("notification_viewed", date, eventExtras, plotContext);
                    // recordSent precedes the lookup, and the opened broadcast goes out with a
                    // null callback.
                    this.sentNotifications.recordSent(notification.getMatchId(), date.getTime());
                    Option<SentNotification> opt = this.sentNotifications.getSentNotification(notification.getMatchId());
                    if (!opt.isNone()) {
                        sendSentNotification(opt.get(), true, plotContext, null);
                    }
                    resultDispatcher.storeResult(plotContext);
                }

                // A landing page takes precedence over an app link, and both return before the
                // PendingIntent and OpenNotification handling. getData is parsed as a Uri for the
                // landing page and passed as it is for the app link.
                if (landingPage) {
                    // Show landing page, do nothing else.
                    this.uriOpener.open(Uri.parse(notification.getData()));
                    return;
                } else if (appLink) {
                    this.appLinkOpener.open(notification.getData());
                    return;
                }

                // With no PendingIntent, a registered OpenNotification receiver is preferred;
                // otherwise the notification's URI is opened directly.
                if (pendingIntent == null) {
                    // No PendingIntent was provided.
                    if (PackageUtils.countOpenNotificationReceivers(this.context) > 0) {
                        String intentName = PackageUtils.qualifiedName(this.context, "plot.OpenNotification");
                        Intent intentOut = new Intent(intentName);

                        // Restrict the intent to this app.
                        intentOut.setPackage(this.context.getPackageName());

                        intentOut.putExtra("notification", notification);

                        // A new lock named NotificationHandler is taken just before the broadcast.
                        this.wakeLockManager.newLock("NotificationHandler");
                        this.context.sendBroadcast(intentOut);
                    } else {
                        // User did not register openNotification receivers.
                        UriAction.openNotificationUri(this.context, notification, this.settings);
                    }
                } else {
                    // Send the provided PendingIntent.
                    try {
                        // Any exception from send, including a cancelled PendingIntent, is logged
                        // and not rethrown.
                        pendingIntent.send();
                    } catch (Exception e) {
                        PlotLog.logError(this.context, TAG, "Failed to send PendingIntent.", e);
                    }
                }
            }
        } else if ("com.calravik.internal.openUriReceiver".equals(action)) {
            // The extra is cast and used without a null check.
            FilterableNotification notification = (FilterableNotification) intent.getParcelableExtra("notification");
            UriAction.openNotificationUri(this.context, notification, this.settings);
        }
    }

    /**
     * Creates the callback that is invoked once the notifications are loaded.
     *
     * @return The load callback.
     */
    @Override
    public NotificationCallbackFactory.LoadCallback createLoadCallback(final ReceiverCallback callback) {
        // The increment is balanced by the decrement in onNotificationsLoaded, so the callback's
        // count stays raised until that method runs.
        callback.increment(TAG);

        return new NotificationCallbackFactory.LoadCallback() {
            // Cached on the first isCancelable call and never reread, so later changes to the
            // debug setting do not affect this callback.
            Boolean cancelable;

            @Override
            public void onNotificationsLoaded(List<Rejection> rejections,
                                              List<RegionNotification> regionNotifications,
                                              GeoLocationWithAccuracy location) {
                // States are saved before the nearest notifications are broadcast, and the
                // decrement comes last.
                notificationStorage.saveStates(rejections, location);
                NotificationBroadcaster.sendNearestNotifications(regionNotifications, context, callback);
                callback.decrement(TAG);
            }

            @Override
            public boolean isCancelable() {
                if (this.cancelable == null) {
                    Boolean value = settings.isDebugEnabled().getOrDefault(false);
                    this.cancelable = value;
                    return value;
                } else {
                    return this.cancelable;
                }
            }
        };
    }

    /**
     * Maps each notification's region type string to a RegionType and passes the distinct set on;
     * strings other than the three known ones are ignored, and getRegionType must not be null
     * since equals is called on it. Example: beacon, beacon and geofence give {BEACON, GEOFENCE}.
     */
    private void reportRegionTypes(Collection<FilterableNotification> notifications) {
        // Only track region types when Plot is registered.
        if (!this.settings.isDebugEnabled().getOrDefault(false)) {
            return;
        }

        // Dispatch each seen region type
        Set<RegionType> seen = new HashSet<>();
        for (FilterableNotification notification : notifications) {
            if (notification.getRegionType().equals("beacon")) {
                seen.add(RegionType.BEACON);
            } else if (notification.getRegionType().equals("geofence")) {
                seen.add(RegionType.GEOFENCE);
            } else if (notification.getRegionType().equals("external")) {
                seen.add(RegionType.EXTERNAL);
            }
        }
        dispatchRegionTypes(seen);
    }

    /**
     * Same gate as reportRegionTypes, but the RegionType is taken directly from each match, so
     * every type in the batch is reported.
     */
    private void reportMatchedRegionTypes(Collection<RegionNotification> notifications) {
        if (!this.settings.isDebugEnabled().getOrDefault(false)) {
            return;
        }
        Set<RegionType> seen = new HashSet<>();
        for (RegionNotification notification : notifications) {
            seen.add(notification.getRegionType());
        }
        dispatchRegionTypes(seen);
    }

    /**
     * The set ensures removeType runs once per type, whatever the number of notifications.
     */
    private void dispatchRegionTypes(Set<RegionType> seen) {
        for (RegionType entry : seen) {
            this.notificationStorage.removeType(entry);
        }
    }

    /**
     * Copies each payload entry with a "payload_" prefix, so a payload key "store" becomes
     * "payload_store" and cannot overwrite geotrigger_id, notification_id or match_id. payload
     * must not be null.
     */
    private static void addPayload(Map<String, String> eventExtras, Map<String, String> payload) {
        for (Map.Entry<String, String> entry : payload.entrySet()) {
            eventExtras.put("payload_" + entry.getKey(), entry.getValue());
        }
    }
}
