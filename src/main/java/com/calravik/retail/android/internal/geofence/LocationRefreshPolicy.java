/*
 * Chooses how many seconds to wait before the next location refresh. computeDelay starts from the
 * maximum, or from the minimum while charging. When both a location and a nearest stored location
 * are known, it may replace that value with the travel time at the tracker's mean speed, divided
 * by 1.5. It drops to the minimum when the speed tracker is not ready. nearestGeofenceTime then
 * finds the shortest remaining cooldown among pending geofences near the location, and that value
 * acts as a floor before the final clamp. Cooldown start times come from a LongStore keyed by
 * group name and are compared against the Clock.
 */
package com.calravik.retail.android.internal.geofence;

import android.content.Context;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.services.Clock;
import com.calravik.retail.android.internal.services.Configurable;
import com.calravik.retail.android.internal.services.LocationState;
import com.calravik.retail.android.internal.services.LongStore;
import com.calravik.retail.android.internal.services.RegionStore;
import com.calravik.retail.android.internal.database.SqliteNotificationStore;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.reporting.DistanceCalculator;
import com.calravik.retail.android.internal.reporting.NotificationCallbackFactory;
import com.calravik.retail.android.internal.util.GeoUtils;
import com.calravik.retail.android.internal.util.Option;

import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Computes the delay in seconds before the next location refresh, clamped to the range
 * minDelaySeconds to maxDelaySeconds (5 to 600).
 */
public final class LocationRefreshPolicy implements DistanceCalculator {
   private final Context context;
   private final Configurable battery;
   private final int minDelaySeconds;
   private final int maxDelaySeconds;
   /**
    * Holds a millisecond time per cooldown group name; nearestGeofenceTime subtracts the current
    * clock time from it.
    */
   private final LongStore geofenceStore;
   private final Clock clock;
   /**
    * Readings whose accuracy value is above this many meters (2000) never get the speed-based
    * delay.
    */
   private final double maxAccuracyM;
   private final SqliteNotificationStore geoLookup;
   /**
    * Divisor on the travel-time estimate, so the delay is shorter than the time to reach the
    * nearest location at the mean speed.
    */
   private final double speedFactor;
   private final LocationState speedTracker;
   private final RegionStore geofenceRepository;
   /**
    * The speed estimate is used only below this mean speed, about 13.9 m/s, which is 50 km/h.
    */
   private final double minSpeedMps;

   public LocationRefreshPolicy(
           Context context,
           LocationState speedTracker,
           SqliteNotificationStore geoLookup,
           Configurable battery,
           LongStore actionCooldownLongStore,
           Clock clock,
           RegionStore geofenceRepository
   ) {
      this.speedTracker = speedTracker;
      this.context = context;
      this.geoLookup = geoLookup;
      this.battery = battery;
      this.geofenceStore = actionCooldownLongStore;
      this.clock = clock;
      this.geofenceRepository = geofenceRepository;
      // Defaults
      this.minDelaySeconds = 5;
      this.maxDelaySeconds = 600;
      this.maxAccuracyM = 2000d;
      this.speedFactor = 1.5d;
      this.minSpeedMps = 13.88888888888889;
   }

   @Override
   public double getMaxDelay() {
      return maxDelaySeconds;
   }

   @Override
   public double computeDelay(Option<GeoLocationWithAccuracy> currentLocationOption, ReceiverCallback callback) {
      String msg = "";
      // Starting value of 600 s, kept unless the charging or speed branches below change it.
      Double delaySeconds = (double) maxDelaySeconds;

      // While the device charges, the delay starts at the shortest value and the speed-based
      // estimate is skipped.
      boolean charging = battery.isCharging();
      if (charging) {
         delaySeconds = (double) minDelaySeconds;
      }

      if (!currentLocationOption.isNone()) {
         msg += "Got location; ";
         GeoLocationWithAccuracy currentLocation = currentLocationOption.get();

         Option<GeoLocation> nearest = geoLookup.findNearestLocation(currentLocation);
         if (nearest.isSome()) {
            double nearestDistanceM = GeoUtils.haversineDistance(currentLocation.getLatitude(), currentLocation.getLongitude(),
                    nearest.get().getLatitude(), nearest.get().getLongitude());
            msg += "Got nearest location distance (" + nearest.get().toString() + "); ";

            // When the tracker reports movement, the delay is left as set above.
            if (speedTracker.isMoving()) {
               msg += "Stalled!";
            } else {
               if (speedTracker.isReady()) {
                  double meanSpeed = speedTracker.getMeanSpeed();
                  // Floors the speed at 0.5 m/s so the division below never divides by zero or by
                  // a tiny speed.
                  meanSpeed = Math.max(meanSpeed, 0.5);
                  msg += "Speed " + meanSpeed + "; ";
                  // The estimate replaces the delay only for slow movement with an accurate enough
                  // reading and no charging; otherwise the earlier value stays.
                  if (meanSpeed < minSpeedMps && currentLocation.accuracy <= maxAccuracyM && !charging) {
                     // Example: 900 m at 2 m/s gives 900 / 2 / 1.5 = 300 s. 3000 m at 1 m/s gives
                     // 2000 s, which is later clamped to 600.
                     delaySeconds = nearestDistanceM / meanSpeed / speedFactor;
                  }
               } else {
                  msg += "Not enough locations!";
                  // Without enough speed data the shortest delay is used, even if the device is
                  // not charging.
                  delaySeconds = (double) minDelaySeconds;
               }
            }
         }
      }

      if (!currentLocationOption.isNone()) {
         // The shortest pending cooldown acts as a floor: a delay of 30 s with 120 s of cooldown
         // left becomes 120 s.
         Double geofenceDelay = nearestGeofenceTime(currentLocationOption.get(), callback);
         delaySeconds = Math.max(geofenceDelay, delaySeconds);
      }

      // Clamps after the geofence floor, so a floor above 600 s still ends at 600 s.
      delaySeconds = Math.max(minDelaySeconds, delaySeconds);
      delaySeconds = Math.min(maxDelaySeconds, delaySeconds);

      return delaySeconds;
   }

   /**
    * Returns the fewest seconds until any returned geofence is out of cooldown. The result is 0
    * when the query returns nothing, or when any geofence has no active cooldown.
    */
   private double nearestGeofenceTime(GeoLocationWithAccuracy location, ReceiverCallback callback) {
      // Upper bound for the minimum, 1825 days in seconds; a longer remaining cooldown is capped
      // to this.
      double minTimeS = TimeUnit.DAYS.toSeconds(1825);

      Set<String> ids = this.geofenceRepository.getPendingIds(RegionType.GEOFENCE);
      // Looks up near the location only geofences whose ids are pending, and passes along a
      // callback built from the context and the caller's ReceiverCallback.
      List<RegionNotification> geofences = this.geoLookup.queryLocationsFiltered(location, ids,
              NotificationCallbackFactory.createCallback(this.context, callback));

      // An empty result means no floor: 0 leaves computeDelay's value unchanged by its max.
      if (geofences.isEmpty()) {
         return 0;
      }

      for (RegionNotification geofence : geofences) {
         double secondsUntilAllowed = 0;
         if (geofence.cooldownGroups != null) {
            for (Cooldown cooldown : geofence.cooldownGroups) {
               Option<Long> value = geofenceStore.getLong(cooldown.groupName);
               if (value.isNone()) continue;
               Calendar calendar = clock.getCalendar();
               // Stored time minus now, in seconds, is negative for a past time, so adding the
               // cooldown gives the time left. Example: a time stored 100 s ago with a 300 s
               // cooldown gives 300 - 100 = 200 s.
               double secondsSinceLast = ((double) (value.get() - calendar.getTimeInMillis())) / 1000;
               // Across groups the longest remaining wait wins, and it never goes below 0, so an
               // expired cooldown counts as 0.
               secondsUntilAllowed = Math.max(secondsUntilAllowed, cooldown.cooldownSeconds + secondsSinceLast);
            }
         }

         // Across geofences the one that becomes allowed soonest wins.
         minTimeS = Math.min(minTimeS, secondsUntilAllowed);
      }

      return minTimeS;
   }
}
