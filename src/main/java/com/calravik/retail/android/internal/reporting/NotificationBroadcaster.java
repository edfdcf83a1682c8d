/*
 * Converts region notifications or an optional location into package-restricted broadcast intents
 * and passes them to BroadcastDispatcher along with a receiver class looked up for the action.
 * Both public methods funnel into sendIntent, which attaches exactly one extra: the location when
 * one is given, otherwise the notification list. No state is kept between calls, and the
 * ReceiverCallback is passed straight through to the dispatcher.
 */
package com.calravik.retail.android.internal.reporting;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcelable;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.BroadcastDispatcher;
import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.h.SystemInfoProvider;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PackageUtils;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.SomeOption;

import java.util.ArrayList;
import java.util.List;

public final class NotificationBroadcaster {
    public static void sendNearestNotifications(List<RegionNotification> nearestNotifications, Context context, ReceiverCallback receiverCallback) {
        ArrayList<Parcelable> filterableNotifications = new ArrayList<>();
        for (RegionNotification n : nearestNotifications) {
            // Each notification is wrapped with null as the second argument and zero for both int
            // arguments, whereas NotificationIntentHandler passes preference values in those
            // positions.
            FilterableNotification filterableNotification = FilterableNotification.FACTORY.createNotification(n, null, 0, 0);
            filterableNotifications.add(filterableNotification);
        }

        // The location option is none here, so sendIntent takes the branch that stores the list
        // under the "notifications" extra.
        sendIntent("plot.NearestNotificationsLoaded", context, NoneOption.<Parcelable>none(), new SomeOption<>(filterableNotifications), receiverCallback);
    }

    public static void sendNewLocation(Option<GeoLocationWithAccuracy> location, Context context, ReceiverCallback receiverCallback) {
        // When there is no location, nothing is broadcast and the callback is never touched.
        if (location.isSome()) {
            // Only accuracy, latitude and longitude are copied into the Location, whose provider
            // is the fixed string "PLOT"; its other fields are left unset.
            Location androidLocation = new Location("PLOT");
            androidLocation.setAccuracy(location.get().accuracy);
            androidLocation.setLatitude(location.get().getLatitude());
            androidLocation.setLongitude(location.get().getLongitude());
            sendIntent("plot.NewLocation", context, new SomeOption<Parcelable>(androidLocation), NoneOption.<ArrayList<Parcelable>>none(), receiverCallback);
        }
    }

    private static void sendIntent(String action, Context context, Option<Parcelable> location, Option<ArrayList<Parcelable>> nearestNotifications, ReceiverCallback receiverCallback) {
        // A null context drops the broadcast silently.
        if (context != null) {
            // The action is qualified through PackageUtils, and the result becomes the intent's
            // action despite the variable name.
            String packageName = PackageUtils.qualifiedName(context, action);
            Intent intent = new Intent(packageName);

            // Restrict the intent to the app's own package
            intent.setPackage(context.getPackageName());
            // The location takes precedence: when it is present, the notification list is not
            // attached.
            if (location.isSome()) {
                intent.putExtra("location", location.get());
            } else {
                intent.putParcelableArrayListExtra("notifications", nearestNotifications.get());
            }

            PlotLog.logDebug(context, NoneOption.none(), "NotificationRefreshNotifier", "Sending intent: %s", intent.getAction());
            // The receiver class is looked up by the unqualified action, while the intent itself
            // carries the qualified one.
            BroadcastDispatcher.dispatch("NotificationRefreshNotifier", receiverCallback, intent, SystemInfoProvider.findBroadcastReceiverClass(action, NoneOption.none(), context), context);
        }
    }
}
