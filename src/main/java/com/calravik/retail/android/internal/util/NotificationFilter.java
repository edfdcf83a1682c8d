package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.model.RegionNotification;

public interface NotificationFilter {
   /**
    * Returns the notification after this filter is applied.
    */
   FilterableNotification applyFilter(FilterableNotification filterableNotification);

   /**
    * Builds a notification for a matched region, carrying the given reason and ids.
    */
   FilterableNotification createNotification(RegionNotification match, String reason, int notificationId, int requestCode);

   boolean accepts(FilterableNotification filterableNotification);

   /**
    * A notification that must not be shown.
    */
   boolean isSuppressed(FilterableNotification filterableNotification);

   /**
    * The notification as it travels in the click intent.
    */
   FilterableNotification serialize(FilterableNotification filterableNotification);
}
