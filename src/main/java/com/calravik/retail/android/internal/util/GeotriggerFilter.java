package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.model.RegionNotification;

public interface GeotriggerFilter {
   /**
    * Builds a geotrigger for a matched region with the given reason.
    */
   Geotrigger createGeotrigger(RegionNotification regionNotification, String reason);
   boolean accepts(Geotrigger geotrigger);

   /**
    * A geotrigger whose region may not be offered again.
    */
   boolean isExpired(Geotrigger geotrigger);
}
