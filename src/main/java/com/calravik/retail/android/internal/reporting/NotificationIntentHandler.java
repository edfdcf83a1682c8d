/*
 * Answers five internal actions by listing or clearing sent notifications and geotriggers, or by
 * listing notifications near the current location, and returns lists as package-restricted
 * broadcasts. The nearest action is asynchronous: it requests a location, queries geofence, beacon
 * and external notifications using the ids the RegionStore reports as pending, converts each item
 * to a geotrigger or notification parcelable and broadcasts the combined list. The sent-list
 * actions read SentNotificationStore and respond at once. The clear actions only clear the store
 * and send no response.
 */
package com.calravik.retail.android.internal.reporting;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.ReceiverRegistry;
import com.calravik.retail.android.internal.database.SqliteNotificationStore;
import com.calravik.retail.android.internal.j.LocationListener;
import com.calravik.retail.android.internal.j.LocationRequester;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.services.RegionStore;
import com.calravik.retail.android.internal.services.SentNotificationStore;
import com.calravik.retail.android.internal.util.GeotriggerFilter;
import com.calravik.retail.android.internal.util.LockFactory;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.NotificationFilter;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

/**
 * Handles the internal intents that list or clear notifications and geotriggers.
 */
public final class NotificationIntentHandler implements ReceiverRegistry {
    /**
     * Source of nearby notifications; it is queried separately for geofence, beacon and external
     * regions.
     */
    final SqliteNotificationStore notificationLoader;
    final Preferences preferences;
    final NotificationFilter notificationFilter;
    final GeotriggerFilter geotriggerFilter;
    final Context context;
    private final SentNotificationStore sentStore;
    private final LocationRequester locationRequester;
    private final LockFactory lockFactory;
    final RegionStore idRegistry;

    public NotificationIntentHandler(Context context, SqliteNotificationStore notificationLoader, Preferences preferences, NotificationFilter notificationFilter, GeotriggerFilter geotriggerFilter, SentNotificationStore sentStore, LocationRequester locationRequester, RegionStore idRegistry, LockFactory lockFactory) {
        this.context = context;
        this.notificationLoader = notificationLoader;
        this.preferences = preferences;
        this.notificationFilter = notificationFilter;
        this.geotriggerFilter = geotriggerFilter;
        this.sentStore = sentStore;
        this.locationRequester = locationRequester;
        this.idRegistry = idRegistry;
        this.lockFactory = lockFactory;
    }
    /**
     * The list goes under the "value" extra, and the intent is limited to the app's own package;
     * unlike NotificationBroadcaster, this sends through context.sendBroadcast directly.
     */
    final void broadcastNotifications(ArrayList<? extends Parcelable> notifications, String action) {
        Intent responseIntent = new Intent(action);
        responseIntent.setPackage(context.getPackageName()); // Restrict to own package
        responseIntent.putParcelableArrayListExtra("value", notifications);
        context.sendBroadcast(responseIntent);
    }

    /**
     * The actions this class reacts to.
     */
    @Override
    public
    final Collection<String> getActions() {
        // These strings must match the comparisons in dispatch; an action added here without a
        // matching branch there is received but ignored.
        return Arrays.asList(
                "com.calravik.internal.list_nearest_notifications",
                "com.calravik.internal.list_sent_notifications",
                "com.calravik.internal.list_sent_geotriggers",
                "com.calravik.internal.clear_sent_notifications",
                "com.calravik.internal.clear_sent_geotriggers"
        );
    }

    /**
     * Handles all intents received related to notifications or geotriggers
     */
    @Override
    public
    final void dispatch(final Intent intent, final ReceiverCallback receiverCallback) {
        // An action that matches none of the branches has no effect.
        String action = intent.getAction();
        if ("com.calravik.internal.list_nearest_notifications".equals(action)) {
            // Find notifications near location
            receiverCallback.increment("BasicTriggerInformation");
            locationRequester.request(new LocationListener() {
               @Override
               public void onLocationResult(Option<GeoLocationWithAccuracy> allowedLocation) {
                   try {
                       // An empty list is still broadcast, so the requester gets a response even
                       // without a location.
                       if (allowedLocation.isNone()) {
                           // No allowed location available
                           broadcastNotifications(new ArrayList<Parcelable>(), "com.calravik.internal.list_nearest_notifications_response");
                       } else {
                           // Both values fall back to 0 when unset and become the last two
                           // arguments of every createNotification call below.
                           int syncInterval = preferences.getSmallIcon().getOrDefault(0);
                           int retryLimit = preferences.getAccentColor().getOrDefault(0);

                           Set<String> geofenceIds = idRegistry.getPendingIds(RegionType.GEOFENCE);
                           // Each of the three queries gets its own callback from
                           // NotificationCallbackFactory, so the NotificationsLoaded counter is
                           // raised three times; each callback, when invoked, broadcasts its own
                           // list separately from the combined response below.
                           Collection<RegionNotification> geofenceNotifications = notificationLoader.queryLocations(
                                   allowedLocation.get(),
                                   100,
                                   true,
                                   geofenceIds,
                                   NotificationCallbackFactory.createCallback(context, receiverCallback));

                           Set<String> beaconIds = idRegistry.getPendingIds(RegionType.BEACON);
                           Collection<RegionNotification> beaconNotifications = notificationLoader.getBeaconNotifications(allowedLocation.get(), beaconIds, NotificationCallbackFactory.createCallback(context, receiverCallback));

                           Set<String> externalIds = idRegistry.getPendingIds(RegionType.EXTERNAL);
                           Collection<RegionNotification> externalNotifications = notificationLoader.getExternalRegionNotifications(allowedLocation.get(), externalIds, NotificationCallbackFactory.createCallback(context, receiverCallback));

                           // The capacity is the sum of the three result sizes; for example, 3
                           // geofence, 1 beacon and 0 external notifications give 4.
                           ArrayList<Parcelable> notifications = new ArrayList<>(geofenceNotifications.size() + beaconNotifications.size() + externalNotifications.size());

                           // Each item's geotrigger flag picks its converter, and the output keeps
                           // the order geofence, then beacon, then external.
                           for (RegionNotification n : geofenceNotifications) {
                               notifications.add(n.geotrigger ? geotriggerFilter.createGeotrigger(n, null) : notificationFilter.createNotification(n, null, syncInterval, retryLimit));
                           }
                           for (RegionNotification n : beaconNotifications) {
                               notifications.add(n.geotrigger ? geotriggerFilter.createGeotrigger(n, null) : notificationFilter.createNotification(n, null, syncInterval, retryLimit));
                           }
                           for (RegionNotification n : externalNotifications) {
                               notifications.add(n.geotrigger ? geotriggerFilter.createGeotrigger(n, null) : notificationFilter.createNotification(n, null, syncInterval, retryLimit));
                           }

                           broadcastNotifications(notifications, "com.calravik.internal.list_nearest_notifications_response");
                       }
                   } finally {
                       receiverCallback.decrement("BasicTriggerInformation");
                   }
               }
            }, NoneOption.none());

        } else if ("com.calravik.internal.list_sent_notifications".equals(action)) {
            // List sent notifications
            ArrayList<? extends Parcelable> notifications = sentStore.getSentNotifications();
            // Sent lists are broadcast exactly as the store returns them, with no location lookup
            // and no counter change.
            broadcastNotifications(notifications, "com.calravik.internal.list_sent_notifications_response");
        } else if ("com.calravik.internal.list_sent_geotriggers".equals(action)) {
            // List sent geotriggers
            ArrayList<? extends Parcelable> geotriggers = sentStore.getSentGeotriggers();
            broadcastNotifications(geotriggers, "com.calravik.internal.list_sent_geotriggers_response");
        } else if ("com.calravik.internal.clear_sent_notifications".equals(action)) {
            // The two clear actions broadcast nothing back.
            sentStore.clearNotifications();
        } else if ("com.calravik.internal.clear_sent_geotriggers".equals(action)) {
            sentStore.clearGeotriggers();
        }
    }
}
