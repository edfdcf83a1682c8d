/*
 * Builds LoadCallbacks that broadcast loaded notifications through NotificationBroadcaster and
 * keep a "NotificationsLoaded" counter on the ReceiverCallback balanced. Creating a callback
 * raises the counter, and the callback lowers it again once it has broadcast the loaded list.
 */
package com.calravik.retail.android.internal.reporting;

import android.content.Context;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.model.Rejection;

import java.util.List;

public final class NotificationCallbackFactory {

    /**
     * The factory's implementation uses only the notifications list; it ignores the rejections and
     * allowedLocation.
     */
    public interface LoadCallback {
        void onNotificationsLoaded(List<Rejection> rejections, List<RegionNotification> notifications, GeoLocationWithAccuracy allowedLocation);

        boolean isCancelable();
    }

    /**
     * Create a LoadCallback instance that broadcasts the loaded notifications.
     */
    public static LoadCallback createCallback(final Context context,final ReceiverCallback receiverCallback) {

        // The counter is raised when the callback is created, not when loading happens, so it
        // stays raised until onNotificationsLoaded runs on this callback.
        receiverCallback.increment("NotificationsLoaded");
        return new LoadCallback() {
            @Override
            public void onNotificationsLoaded(List<Rejection> rejections, List<RegionNotification> notifications, GeoLocationWithAccuracy allowedLocation) {
                NotificationBroadcaster.sendNearestNotifications(notifications, context, receiverCallback);
                // Decrementing after the broadcast keeps the counter covering the send itself.
                receiverCallback.decrement("NotificationsLoaded");
            }

            @Override
            public boolean isCancelable() {
                return false;
            }
        };
    }
}
