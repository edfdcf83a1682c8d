/*
 * Keeps the latest list of external regions near the device and matches incoming external triggers
 * against it. onMatch queries the regions around a location, passing the stored pending and active
 * external IDs, and replaces the cached list; reset empties it. sendTrigger walks the cached list.
 * For an enter trigger, each region whose trigger properties equal one of the given property maps
 * is reported if it is a contextual page and distributed otherwise. For an exit trigger, a
 * matching region is kept only if it fires on exit or is still nearby. The kept regions, plus the
 * type-filtered contextual pages, are ordered and handed to the notifier.
 */
package com.calravik.retail.android.internal.geofence;

import android.content.Context;

import com.calravik.retail.android.TriggerType;
import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.reporting.NotificationCallbackFactory;
import com.calravik.retail.android.internal.reporting.NotificationListener;
import com.calravik.retail.android.internal.reporting.NotificationRepository;
import com.calravik.retail.android.internal.services.LocationRepository;
import com.calravik.retail.android.internal.services.RegionStore;
import com.calravik.retail.android.internal.util.EntityUtils;
import com.calravik.retail.android.internal.util.LockFactory;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// This class stores the results of the external region fetching and matches external triggers against them.
public final class ExternalRegionMatcher implements TriggerListener {

    private LocationRepository regionFetcher;
    private RegionStore storage;
    private NotificationListener analytics;
    private NotificationRepository notifier;
    private Context context;
    /**
     * Starts empty, so a trigger that arrives before the first onMatch matches nothing.
     */
    private List<RegionNotification> regions = Collections.emptyList();
    private LockFactory lockFactory;

    public ExternalRegionMatcher(LocationRepository regionFetcher,
                                 RegionStore storage,
                                 NotificationListener analytics,
                                 NotificationRepository notifier,
                                 Context context,
                                 LockFactory lockFactory) {
        this.regionFetcher = regionFetcher;
        this.storage = storage;
        this.analytics = analytics;
        this.notifier = notifier;
        this.context = context;
        this.lockFactory = lockFactory;
    }

    @Override
    public void sendTrigger(Collection<? extends Map<String, String>> propertyList, TriggerType triggerType,
                            Map<String, String> runtimeProperties, ReceiverCallback restart, Option<PlotContext> plotContext) {

        // Read once per trigger; an exit matches a region that does not fire on exit only while
        // its ID is in this set.
        Set<String> activeRegionIds = storage.getNearbyIds(RegionType.EXTERNAL);
        List<RegionNotification> regionStore = new ArrayList<>();
        HashSet<RegionNotification> pendingStore = new HashSet<>();
        HashSet<RegionNotification> contextualPageStore = new HashSet<>();

        for (RegionNotification region : regions) {
            if (TriggerType.ENTER.equals(triggerType) && matchesTrigger(region, propertyList)) {
                // Matching contextual pages are reported to analytics and not offered directly;
                // whatever distribute puts into contextualPageStore is filtered by type and
                // appended below.
                if(region.isContextualPage) {
                    analytics.onNotification(region);
                } else {
                    EntityUtils.distribute(region, regionStore, pendingStore, contextualPageStore);
                }
            }
            else if(TriggerType.EXIT.equals(triggerType) && matchesTrigger(region, propertyList)) {
                if (region.triggerOnExit || activeRegionIds.contains(region.getUniqueId())) {
                    regionStore.add(region);
                }
            }
        }

        Collection<RegionNotification> queuedContextualPages = notifier.filterByType(contextualPageStore, RegionType.EXTERNAL);
        regionStore.addAll(queuedContextualPages);

        if (!regionStore.isEmpty()) {
            List<RegionNotification> sortedRegionStore = EntityUtils.orderByFlag(regionStore);

            PlotLog.logDebug(context, plotContext, "ExternalRegionMatching", "Offering %s external notifications", sortedRegionStore.size());
            // Runtime properties are attached only to regions whose trigger properties match one
            // of the incoming maps, so appended contextual pages that do not match are left
            // unchanged.
            if(!runtimeProperties.isEmpty()) {
                for(RegionNotification region : regionStore) {
                    if (matchesTrigger(region, propertyList)) {
                        region.runtimeProperties = runtimeProperties;
                    }
                }
            }

            notifier.loadNotifications(sortedRegionStore, restart, plotContext);
        } else {
            PlotLog.logDebug(context, plotContext, "ExternalRegionMatching", "No external notifications match");
        }
    }

    /**
     * Compares whole maps with equals, so a region with trigger properties {"id":"7"} does not
     * match an incoming map {"id":"7","zone":"a"}; an empty property list matches nothing.
     */
    private static boolean matchesTrigger(RegionNotification region, Collection<? extends Map<String, String>> propertyMapList) {
        for(Map<String, String> propertyMap : propertyMapList) {
            if (region.triggerProperties.equals(propertyMap)) return true;
        }
        return false;
    }

    @Override
    public void onMatch(GeoLocationWithAccuracy location) {
        Set<String> pending = storage.getPendingIds(RegionType.EXTERNAL);
        Set<String> active = storage.getActiveIds(RegionType.EXTERNAL);
        Set<String> union = new HashSet<>();
        union.addAll(pending);
        union.addAll(active);

        // The lock covers only the query: it is released as soon as queryLocationsOrdered returns,
        // and the result replaces the cached list in a single assignment.
        ReceiverCallback restart = lockFactory.newLock("ExternalRegionMatching");
        List<RegionNotification> list = regionFetcher.queryLocationsOrdered(location, union, NotificationCallbackFactory.createCallback(context, restart));
        restart.decrement("ExternalRegionMatching");

        this.regions = list;
    }

    @Override
    public void reset() {
        // After a reset, triggers match nothing until the next onMatch.
        this.regions = Collections.emptyList();
    }
}
