package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.internal.model.GeoLocation;

public final class GeoUtils {
   /**
    * Returns 0 when there is no nearest location, so zero can mean either "none" or "same point".
    */
   public static double distanceTo(GeoLocation here, Option<GeoLocation> nearest) {
      return nearest.isSome()
         ? haversineDistance(here.getLatitude(), here.getLongitude(),
              nearest.get().getLatitude(), nearest.get().getLongitude())
         : 0;
   }

   /**
    * Returns the haversine distance between two points; describes the shortest angle on a sphere
    * between two points. This 'great circle distance' thus forms a convex arc between two points
    * on a sphere. The distance is relative to an Earth radius of 6378137 meters.
    *
    * @param lat1 Latitude for point 1.
    * @param lon1 Longitude for point 1.
    * @param lat2 Latitude for point 2.
    * @param lon2 Longitude for point 2.
    * @return The distance in meters
    * @warning <em>The description and conversions for this method assume the Earth ellipsoidal to
    * be spherically symmetrical.</em>
    */
   public static double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
      double dLat = Math.toRadians(lat2 - lat1);
      double dLon = Math.toRadians(lon2 - lon1);

      double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
              Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                      Math.sin(dLon / 2) * Math.sin(dLon / 2);
      // The central angle in radians. Multiplied by the radius it gives metres. For example, 1
      // degree of latitude is about 111319 m.
      double c = 2 * Math.asin(Math.sqrt(a));
      // Equatorial radius of the Earth in meters.
      double earthRadiusM = 6378137.0;
      return earthRadiusM * c;
   }
}
