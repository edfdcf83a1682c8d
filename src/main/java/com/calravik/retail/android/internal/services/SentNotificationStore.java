/*
 * Records notifications and geotriggers with timestamps, and records notification ids as sent or
 * marks them sent, with separate clears for notifications and geotriggers. Lookups return an
 * optional SentNotification by notification id or by item id and identifier, and full lists come
 * back as ArrayLists.
 */
package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;

public interface SentNotificationStore {
    void recordNotification(FilterableNotification geoNotification, long timestamp);
    void clearNotifications();
    void recordGeotrigger(Geotrigger geotrigger, long timeMillis);
    void recordSent(String notificationId, long timestamp);
    void clearGeotriggers();
    void markSent(String notificationId, long timestamp);
    Option<SentNotification> findSentNotification(String itemId, String identifier);
    Option<SentNotification> getSentNotification(String notificationId);
    ArrayList<SentNotification> getSentNotifications();
    ArrayList<SentGeotrigger> getSentGeotriggers();
}
