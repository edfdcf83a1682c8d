/*
 * Static helpers over region notifications: sorting one into an immediate, on-exit or dwelling
 * bucket, ordering a collection so non-geotrigger items come first, dropping duplicates by unique
 * id, and weighting a region by its distance from a location.
 */
package com.calravik.retail.android.internal.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.RegionNotification;

public final class EntityUtils {

  public static void distribute(final RegionNotification notification,
                                final Collection<RegionNotification> immediate,
                                final Collection<RegionNotification> onExit,
                                final Collection<RegionNotification> dwelling) {
    // On-exit wins over dwelling, so a notification with triggerOnExit set and dwellingMinutes 5
    // goes only to onExit.
    if (notification.triggerOnExit) {
      onExit.add(notification);
    } else if (notification.dwellingMinutes > 0) {
      dwelling.add(notification);
    } else {
      immediate.add(notification);
    }
  }

  public static List<RegionNotification> orderByFlag(final Collection<RegionNotification> things) {
    final List<RegionNotification> orderedThings = new ArrayList<>();

    // Two passes keep the source order within each group; for example [A geo, B, C geo] becomes
    // [B, A, C].
    for (final RegionNotification thing : things) {
      if (!thing.geotrigger) {
        orderedThings.add(thing);
      }
    }

    for (final RegionNotification thing : things) {
      if (thing.geotrigger) {
        orderedThings.add(thing);
      }
    }

    return orderedThings;
  }

  public static Set<RegionNotification> distinctByKey(final Set<RegionNotification> region) {
    final Set<String> seen = new HashSet<String>();
    final Set<RegionNotification> distinctRegion = new HashSet<RegionNotification>();

    for (final RegionNotification thing : region) {
      // Set.add returns false for an id already seen, so only the first item met for each id is
      // kept.
      if (seen.add(thing.getUniqueId())) {
        distinctRegion.add(thing);
      }
    }

    return distinctRegion;
  }

  public static double computeWeight(final RegionNotification region,
                                     final GeoLocationWithAccuracy location) {
    // The weight is the plain distance, so a smaller value means a nearer region.
    final double distance = GeoUtils.distanceTo(location, region.location);
    return distance;
  }
}
