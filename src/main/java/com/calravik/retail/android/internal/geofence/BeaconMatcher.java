/*
 * Matches a batch of entered and exited beacons against stored beacon notifications and decides
 * which ones to offer. deliver loads candidate notifications near the location, including regions
 * the region store still holds as pending or active. It then sorts each candidate: contextual
 * pages go straight to the listener, the rest are split into entered or exited, and every
 * candidate is recorded in the notification storage. findStaleBeacons turns exit-triggered exits
 * into offers and writes the available ids back to the region store. The remaining offers are
 * ordered and handed to the repository, and optional performance tracing wraps the whole run.
 */
package com.calravik.retail.android.internal.geofence;

import android.content.Context;

import com.google.firebase.perf.FirebasePerformance;
import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.services.RegionStore;
import com.calravik.retail.android.internal.database.SqliteNotificationStore;
import com.calravik.retail.android.internal.location.PerformanceMetrics;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.IBeacon;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.reporting.NotificationListener;
import com.calravik.retail.android.internal.reporting.NotificationRepository;
import com.calravik.retail.android.internal.reporting.NotificationSink;
import com.calravik.retail.android.internal.reporting.NotificationStorage;
import com.calravik.retail.android.internal.util.EntityUtils;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BeaconMatcher implements NotificationSink {

    private static final String TAG = "BeaconMatching";

    /**
     * Supplies candidate beacon notifications for a location plus a set of region ids.
     */
    private final SqliteNotificationStore nearestFinder;
    /**
     * Holds beacon region ids as stored, pending and active sets, and filters the notifications
     * about to be offered.
     */
    private final RegionStore beaconStore;
    private final Context context;
    private final NotificationRepository notifier;
    private final NotificationListener pendingHandler;
    private final PerformanceMetrics metrics;
    /**
     * Per-run record of each candidate; it is cleared at the start of every deliver and removed
     * again when nothing is offered.
     */
    private final NotificationStorage storage;

    public BeaconMatcher(SqliteNotificationStore pNearestFinder,
                  RegionStore pBeaconStore,
                  NotificationRepository pNotifier,
                  Context pContext,
                  NotificationListener pendingHandler,
                  PerformanceMetrics pTracer,
                  NotificationStorage pStatusStore) {

        nearestFinder = pNearestFinder;
        beaconStore = pBeaconStore;
        context = pContext;
        notifier = pNotifier;
        this.pendingHandler = pendingHandler;
        metrics = pTracer;
        storage = pStatusStore;
    }

    /**
     * Starts from every beacon id the store holds and removes the ids in pRegionIdsInRange,
     * leaving the regions that are not available now. Only exit-triggered notifications for those
     * regions are returned. Example: the store holds A, B and C, and only B is in range. An
     * exit-triggered notification for A is returned, while ones for B, or ones without
     * triggerOnExit, are not.
     */
    private List<RegionNotification> findStaleBeacons(Set<? extends RegionNotification> pRegionIdsInRange,
                                                      Set<? extends RegionNotification> pNotifications) {
        Set<String> regionsUnavailable = new HashSet<>(beaconStore.getRegionIds(RegionType.BEACON));
        Set<String> regionsInRange = new HashSet<>();

        // Beacons in range are surely not unavailable
        for (RegionNotification event : pRegionIdsInRange) {
            regionsUnavailable.remove(event.getUniqueId());
            regionsInRange.add(event.getUniqueId());
        }

        List<RegionNotification> unavailables = new ArrayList<>();
        for (String unavailableBeaconId : regionsUnavailable) {
            for (RegionNotification pending : pNotifications) {
                if (pending.getUniqueId().equals(unavailableBeaconId) && pending.triggerOnExit) {
                    unavailables.add(pending);
                }
            }
        }

        // Adds the in-range ids to the store's beacon ids, so later runs treat them as known
        // regions.
        beaconStore.addRegionIds(regionsInRange, RegionType.BEACON);
        return unavailables;
    }

    @Override
    public void deliver(Collection<IBeacon> pBeaconsDelivered,
                        Collection<IBeacon> pBeaconsExited,
                        ReceiverCallback pCallback,
                        GeoLocationWithAccuracy pLocation,
                        Option<PlotContext> pPlotContext) {

        PlotLog.logDebug(context, pPlotContext, TAG, "Found %d beacons entered, %d exited", pBeaconsDelivered.size(),
                pBeaconsExited.size());
        try {
            // The trace lives on the shared metrics object so the query timing and the final stop
            // can reach it; any failure here is swallowed.
            if (metrics.enabled) {
                metrics.notificationsTrace = FirebasePerformance.getInstance().newTrace("beacon_match_run_trace");
                metrics.notificationsTrace.start();
            }
        } catch (Exception ex) {
            // tracing is best effort and must not affect matching
        }

        // Clears the previous beacon records before saveNotification writes one for each candidate
        // of this run.
        storage.clearType(RegionType.BEACON);

        Set<String> beaconsPending = beaconStore.getPendingIds(RegionType.BEACON);
        Set<String> beaconsActive = beaconStore.getActiveIds(RegionType.BEACON);

        // Pending and active ids are included so that tracked regions no longer reported by any
        // beacon still come back as candidates and can be marked exited.
        Set<String> allNearby = new HashSet<>();
        allNearby.addAll(beaconsPending);
        allNearby.addAll(beaconsActive);

        Set<RegionNotification> entered = new HashSet<>();
        Set<RegionNotification> exited = new HashSet<>();
        Set<RegionNotification> stillEntered = new HashSet<>();
        Set<RegionNotification> available = new HashSet<>();

        PlotLog.logDebug(context, pPlotContext, TAG, "Checking for beacon matches.");
        long findNearestTimerStart = System.currentTimeMillis();

        Collection<RegionNotification> matchingRegions = nearestFinder.getBeaconNotifications(pLocation,
                allNearby,
                notifier.createLoadCallback(pCallback));
        // Wall-clock time of the candidate query only, reported as a trace metric.
        long findNearestDuration = System.currentTimeMillis() - findNearestTimerStart;
        try {
            if (metrics.enabled) {
                metrics.notificationsTrace.putMetric("find_nearest_query_ms", findNearestDuration);
            }
        } catch (Exception ex) {
            // tracing is best effort and must not affect matching
        }

        for (RegionNotification ev : matchingRegions) {
            boolean deliverBecauseEntered = matchesBeacon(ev, pBeaconsDelivered);

            // A notification that matches an entered beacon is never treated as exited, even if an
            // exited beacon also matches it.
            if (deliverBecauseEntered) {
                if (ev.isContextualPage) {
                    pendingHandler.onNotification(ev);
                } else {
                    EntityUtils.distribute(ev, entered, available, stillEntered);
                }
            } else if (matchesBeacon(ev, pBeaconsExited)) {
                // An exit counts only against the state the notification is in: exit-triggered
                // ones must be pending, others must be active. Example: with triggerOnExit false,
                // an id that is active is added to exited, but an id that is only pending is
                // ignored.
                if ((ev.triggerOnExit && beaconsPending.contains(ev.getUniqueId()))
                        || (!ev.triggerOnExit && beaconsActive.contains(ev.getUniqueId()))) {
                    exited.add(ev);
                }
            } else if (beaconsPending.contains(ev.getUniqueId()) || beaconsActive.contains(ev.getUniqueId())) {
                exited.add(ev);
            }

            // Every candidate is saved, with whether it was entered now and whether it fires on
            // entry.
            storage.saveNotification(ev, deliverBecauseEntered, !ev.triggerOnExit, true, pLocation, RegionType.BEACON);
        }

        // Exit-triggered exits whose region is not among the available ones become offers; this
        // call also updates the region store.
        entered.addAll(findStaleBeacons(available, exited));
        entered.addAll(notifier.filterByType(stillEntered, RegionType.BEACON));
        Set<RegionNotification> filteredEntered = beaconStore.matchRegions(entered, RegionType.BEACON);

        // Whatever matchRegions returns is dropped, so only the remainder is offered.
        entered.removeAll(filteredEntered);

        if (!entered.isEmpty()) {
            List<RegionNotification> orderedRegions = EntityUtils.orderByFlag(entered);
            PlotLog.logDebug(context, pPlotContext, TAG, "Offering %s beacon notifications", orderedRegions.size());

            metrics.putOfferedCount(orderedRegions.size());
            notifier.loadNotifications(orderedRegions, pCallback, pPlotContext);
        } else {
            // With nothing to offer, the beacon records saved during this run are removed.
            metrics.putOfferedCount(0);
            storage.removeType(RegionType.BEACON);
        }
        try {
            if (metrics.enabled) {
                metrics.notificationsTrace.stop();
            }
        } catch (Exception ex) {
            // tracing is best effort and must not affect matching
        }
    }

    /**
     * A notification needs a major id equal to the beacon's, while a missing minor id acts as a
     * wildcard. Example: major 5 with no minor matches beacon 5/12 and beacon 5/3. A notification
     * with no major id never matches.
     */
    private static boolean matchesBeacon(RegionNotification pEvent, Collection<IBeacon> pBeacons) {
        for (IBeacon r : pBeacons) {
            int majorId = r.majorId;
            int minorId = r.minorId;

            boolean sameMajor = !pEvent.majorId.isNone() && pEvent.majorId.get() == majorId;
            boolean sameMinor = pEvent.minorId.isNone() || pEvent.minorId.get() == minorId;

            if (sameMajor && sameMinor) {
                return true;
            }
        }
        return false;
    }
}
