/*
 * Decides which nearby geofences the current location falls into and offers their notifications.
 * requestUpdate first clears the stored geofence notification state and records the location. It
 * then loads the closest regions, passing the stored pending and active IDs, and tests each with
 * isAccurateEnough and isMatch; regions already pending or active get the wider exit threshold.
 * Among the matches, contextual pages are reported to analytics and the other regions are
 * distributed into lists. findPendingRegions adds stored regions that fire on exit and have left
 * their exit range. Whatever storage.matchRegions returns is removed, and the rest is
 * deduplicated, ordered and offered to the notifier.
 */
package com.calravik.retail.android.internal.geofence;

import android.content.Context;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.location.PerformanceMetrics;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.reporting.NotificationCallbackFactory;
import com.calravik.retail.android.internal.reporting.NotificationListener;
import com.calravik.retail.android.internal.reporting.NotificationRepository;
import com.calravik.retail.android.internal.reporting.NotificationStorage;
import com.calravik.retail.android.internal.services.LocationRepository;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.services.RegionStore;
import com.calravik.retail.android.internal.util.EntityUtils;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Matches the current location against nearby geofences and offers the resulting notifications.
public final class GeofenceMatcher implements MatchFetcher {

    private final LocationRepository regionStore;
    private final RegionStore storage;
    private final NotificationRepository notifier;
    /**
     * Accuracy, in the units of location.accuracy, at or below which a fix is always accurate
     * enough and adds no extra margin in isMatch; the constructor fixes it at 200.
     */
    private final float accuracyThreshold;
    private final NotificationStorage notificationStorage;
    private final NotificationListener analytics;
    private final Preferences settings;
    private final Context context;

    private final PerformanceMetrics metrics;

    public GeofenceMatcher(LocationRepository regionStore, RegionStore storage, Preferences settings, NotificationRepository notifier, PerformanceMetrics metrics, NotificationStorage notificationStorage,
                           NotificationListener analytics, Context context){
        this.regionStore = regionStore;
        this.storage = storage;
        this.context = context;
        this.settings = settings;

        this.notifier = notifier;
        accuracyThreshold = 200f;

        this.metrics = metrics;

        this.notificationStorage = notificationStorage;
        this.analytics = analytics;
    }

    @Override
    public void reset() {
        notifier.reset();
    }

    @Override
    public Collection<RegionNotification> fetchMatches(GeoLocationWithAccuracy location, Collection<String> regionIds
            , ReceiverCallback restart){

        // The query asks for at most the configured number of geofences, or 100 when the setting
        // is unset.
        int maxBatchSize = settings.getMaxGeofencesMonitored().getOrDefault(100);

        return regionStore.queryLocations(location, maxBatchSize, false, regionIds, NotificationCallbackFactory.createCallback(context, restart));
    }

    /**
     * Starts from all stored geofence IDs and removes those in the new pending set, which are
     * marked active. Each remaining ID that is among the closest regions and fires on exit is
     * tested against its exit threshold. If it is still in range it stays active; if it is out of
     * range the region is returned, and requestUpdate adds it to the offered list. IDs not among
     * the closest regions, or not firing on exit, are neither kept active nor returned. The kept
     * IDs are added to storage before returning.
     */
    private List<RegionNotification> findPendingRegions(Collection<RegionNotification> closestRegions,
                                                        Set<? extends RegionNotification> geofences,
                                                        GeoLocationWithAccuracy location,
                                                        Option<PlotContext> plotContext) {

        // Get the list of previously stored regions, and remove from that list all the regions that are in the
        // new result.
        Set<String> pendingIds = new HashSet<>(storage.getRegionIds(RegionType.GEOFENCE));
        Set<String> activeIds = new HashSet<>();
        for (RegionNotification pendingRegion: geofences) {
            pendingIds.remove(pendingRegion.getUniqueId());
            activeIds.add(pendingRegion.getUniqueId());
        }
        
        // What's left are stored regions that are not in the new result; those still among the closest
        // regions that trigger on exit are checked against the exit range again.
        List<RegionNotification> noLongerPending = new ArrayList<>();

        for (String pendingId: pendingIds) {
            for (RegionNotification closest: closestRegions) {
                if (closest.getUniqueId().equals(pendingId)
                        && closest.triggerOnExit) {
                    boolean closeEnough = isAccurateEnough(location, closest);
                    // isKnown is true here, so the wider exit threshold from isMatch applies.
                    if (isMatch(closest, location, true, closeEnough, plotContext)) {
                        // still within the exit range, keep it
                        activeIds.add(pendingId);
                    } else {
                        // outside the exit range
                        noLongerPending.add(closest);
                    }
                }
            }
        }
        storage.addRegionIds(activeIds, RegionType.GEOFENCE);
        return noLongerPending;
    }

    @Override
    public void requestUpdate(GeoLocationWithAccuracy location, ReceiverCallback restart, Option<PlotContext> plotContext) {

        PlotLog.logDebug(context, plotContext, "GeofenceMatching", "Checking for geofence matches.");

        // clear running data
        notificationStorage.clearType(RegionType.GEOFENCE);
        notificationStorage.updateLocation(location);
        // The union of pending and active IDs is passed to the query, and each set is checked
        // again below to decide which regions count as known.
        Set<String> pendingIds = storage.getPendingIds(RegionType.GEOFENCE);
        Set<String> activeIds = storage.getActiveIds(RegionType.GEOFENCE);
        Set<String> matchIds = new HashSet<>();

        // Times only the nearest-region query; the result goes to the trace metric when metrics
        // are enabled.
        long startTime = System.currentTimeMillis();
        matchIds.addAll(pendingIds);
        matchIds.addAll(activeIds);

        List<RegionNotification> closestRegions = regionStore.queryLocationsFiltered(
                location, matchIds, notifier.createLoadCallback(restart)
        );

        long duration = System.currentTimeMillis() - startTime;

        // Any exception from the metrics trace is ignored, so tracing cannot interrupt matching.
        try {
            if (metrics.enabled) {
                metrics.matchRunTrace.putMetric("find_nearest_query_ms", duration);
            }
        } catch (Exception e) {
        }

        // add each region that is close enough to our current location to be possibly triggered
        Set<RegionNotification> geofenceList = new HashSet<>();

        Set<RegionNotification> pendingGeofenceList = new HashSet<>();

        // makes a distinction between geofences and contextual-pages
        Set<RegionNotification> contextualGeofenceList = new HashSet<>();

        for (RegionNotification region : closestRegions) {
            boolean isActive = activeIds.contains(region.getUniqueId());
            boolean isPending = pendingIds.contains(region.getUniqueId());
            boolean accurate = isAccurateEnough(location, region);

            // Known regions, pending or active, use the exit threshold, and an inaccurate fix
            // rules out only regions that are not known.
            boolean nearby = isMatch(region, location, isPending || isActive, accurate, plotContext);

            if (nearby) {
                if (region.isContextualPage) {
                    analytics.onNotification(region);
                } else {
                    EntityUtils.distribute(region, geofenceList, pendingGeofenceList, contextualGeofenceList);
                }
            }

            // Every closest region is saved, matched or not, with its nearby and accuracy results
            // for this fix.
            notificationStorage.saveNotification(region, nearby, !region.triggerOnExit, accurate, location, RegionType.GEOFENCE);
        }

        // find pending regions separately and filter nearby CP's by type
        geofenceList.addAll(findPendingRegions(
                closestRegions,
                pendingGeofenceList,
                location,
                plotContext
        ));
        geofenceList.addAll(
                notifier.filterByType(contextualGeofenceList, RegionType.GEOFENCE)
        );

        // Regions that storage.matchRegions returns for this list are dropped before offering.
        geofenceList.removeAll(storage.matchRegions(geofenceList, RegionType.GEOFENCE));

        // offer us geofence notifications, if we have some close by
        if (!geofenceList.isEmpty()) {
            // Duplicates by key are removed and the list is ordered by flag; its size is recorded
            // as the offered count.
            List<RegionNotification> sortedFences = EntityUtils.orderByFlag(
                    EntityUtils.distinctByKey(geofenceList));

            metrics.putNotificationsOffered(sortedFences.size());
            notifier.loadNotifications(sortedFences, restart, plotContext);
        }
        else {
            // With nothing to offer, zero is recorded and the stored geofence notifications are
            // removed.
            metrics.putNotificationsOffered(0);
            notificationStorage.removeType(RegionType.GEOFENCE);
        }

        try {
            if (metrics.enabled) {
                metrics.matchRunTrace.stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns whether the location lies within the region's range plus a margin. The margin is a
     * tenth of the match range, clamped to 50..250, and a fix less accurate than 200 widens only
     * the exit threshold to match range plus accuracy. For example, with range 300 the margin of
     * 30 rises to 50, giving threshold 350. With accuracy 400, a known region's threshold becomes
     * 700 while a new one's stays 350. Range 5000 gives margin 250.
     */
    private boolean isMatch(RegionNotification region, GeoLocationWithAccuracy location, boolean isKnown
            , boolean accurate, Option<PlotContext> plotContext) {

        if (isAlwaysInRange(region)) {
            // always add to list
            return true;
        }

        double matchMargin = Math.max(Math.min(region.matchRange.get() / 10, 250), 50);

        double adjustment = location.accuracy <= accuracyThreshold
                ? 0
                : location.accuracy;

        adjustment = Math.max(matchMargin, adjustment);
        double result = region.matchRange.get() + adjustment;
        double threshold = region.matchRange.get() + matchMargin;

        if (isKnown) {
            threshold = result;
        }

        // An inaccurate fix rules out a region that is not known without measuring it; a known
        // region is still measured against its wider threshold.
        if (!accurate && !isKnown) {
            PlotLog.logDebug(context,
                    plotContext,
                    "GeofenceMatching", "Not calculating distance to %s since location is not accurate enough compared to the match range: %f (match range: %d)",
                    region.getUniqueId(),
                    location.accuracy,
                    region.matchRange.getOrDefault(0)
            );
            return false;
        }

        double distance = EntityUtils.computeWeight(region, location);

        if (isKnown) {
            PlotLog.logDebug(context,
                    plotContext,
                    "GeofenceMatching", "Distance to %s: %d (exit match range: %d)", region.getUniqueId(), (int) distance, (int) threshold);
        } else {
            PlotLog.logDebug(context,
                    plotContext,
                    "GeofenceMatching", "Distance to %s: %d (match range: %d)", region.getUniqueId(), (int) distance, (int) threshold);
        }

        return distance <= threshold;
    }

    /**
     * For example, with range 300, accuracy 150 passes the 200 threshold, accuracy 500 passes
     * because it is under 600, and accuracy 700 fails.
     */
    private boolean isAccurateEnough(GeoLocationWithAccuracy location, RegionNotification region) {
        // without a match range the location is always accurate enough;
        // otherwise accept fixes within the accuracy threshold or below
        // twice the match range
        return region.matchRange.isNone()
                || location.accuracy <= accuracyThreshold
                || location.accuracy < region.matchRange.get() * 2;
    }

    // regions without a location or match range are always considered in range
    private static boolean isAlwaysInRange(RegionNotification region) {
        // These regions skip the distance test in isMatch and always count as matched.
        return region.location.isNone() || region.matchRange.isNone();
    }
}
