package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;

/**
 * Helper class to parse location data from a string format.
 */
public final class LocationParser {
   /**
    * Parses a location in the format "latitude:longitude:accuracy".
    */
   public static Option<GeoLocationWithAccuracy> parseLocation(String value) {
      try {
         // A missing field, a bad number or a null input all fall into the catch and give none.
         String[] tokens = value.split(":");
         // Extra fields after the third are ignored; the accuracy is parsed as a float.
         return new SomeOption<GeoLocationWithAccuracy>(new GeoLocationWithAccuracy(
                 Double.valueOf(tokens[0]),
                 Double.valueOf(tokens[1]),
                 Float.valueOf(tokens[2])
         ));
      }
      catch (Exception e) {
         return NoneOption.none();
      }
   }
}
