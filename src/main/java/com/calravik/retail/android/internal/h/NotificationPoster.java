/*
 * Posts notifications and routes their taps back through a broadcast. show either reuses a
 * notification the app already built or builds a high-priority one from the message, creating a
 * default channel the first time that is needed. Whenever a tap target is set, it is a broadcast
 * PendingIntent aimed at PlotBroadcastHandler that carries the serialized notification and two
 * flags, with any original PendingIntent attached as an extra. One Random instance picks both
 * notification ids and request codes, and channelCreated is per-instance state, so the default
 * channel is set up at most once per poster.
 */
package com.calravik.retail.android.internal.h;

import android.Manifest.permission;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.services.AlarmFactory;
import com.calravik.retail.android.internal.services.NotificationSink;
import com.calravik.retail.android.internal.util.NotificationFilter;
import com.calravik.retail.android.internal.util.Option;

import java.util.Random;

public final class NotificationPoster implements NotificationSink {
    private final Context context;
    private final NotificationManager notificationManager;
    private final AlarmFactory pendingIntentFactory;
    /**
     * Turns the FilterableNotification into the value placed in the click intent's "notification"
     * extra.
     */
    private final NotificationFilter notificationSerializer;

    private final Random random = new Random();
    /**
     * Set once the default channel has been handled; it is set even below Android O, where no
     * channel is created, so the check runs only once.
     */
    private boolean channelCreated = false;

    public NotificationPoster(final Context context, final NotificationManager notificationManager,
                              final AlarmFactory pendingIntentFactory,
                              final NotificationFilter notificationSerializer) {
        this.context = context;
        this.notificationManager = notificationManager;
        this.pendingIntentFactory = pendingIntentFactory;
        this.notificationSerializer = notificationSerializer;
    }

    @Override
    public final void show(final FilterableNotification appNotification,
                           final boolean isLandingPage,
                           final boolean unlistedAppLink, final Option<String> channelId) {
        // Landing-page notifications always go through the built path, even when the app supplied
        // its own notification.
        final Notification notification;

        // app provided
        if (appNotification.getNotification() != null && !isLandingPage) {
            final android.app.Notification preFiltered = appNotification.getNotification();

            if (preFiltered.contentIntent != null) {
                // The app's own tap target is wrapped, not dropped: the click broadcast carries it
                // as the "pendingIntent" extra, with the landing-page and app-link flags both
                // false.
                final PendingIntent contentIntent = createContentIntent(appNotification, preFiltered.contentIntent, false, false);
                preFiltered.contentIntent = contentIntent;
            }

            notification = preFiltered;
        } else {
            final String resolvedChannelId = channelId.getOrDefault("Plot-channel");

            // A caller-supplied channel id is not created here; only the default "Plot-channel"
            // is.
            if (channelId.isNone()
                    && !channelCreated) {
                channelCreated = true;

                // NotificationChannel exists only from Android O (API 26); older versions have no
                // channels and the compat builder ignores the id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    final NotificationChannelHelper helper = new NotificationChannelHelper(context, notificationManager);
                    final NotificationChannel channel = new NotificationChannel(resolvedChannelId, "Location relevant notification", NotificationManager.IMPORTANCE_HIGH);

                    channel.enableLights(true);

                    if (helper.context.checkCallingOrSelfPermission(permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                        channel.enableVibration(true);
                    }
                    channel.setShowBadge(true);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                    helper.notificationManager.createNotificationChannel(channel);
                }
            }


            final PendingIntent contentIntent = createContentIntent(appNotification, null, isLandingPage, unlistedAppLink);
            final int smallIcon;

            // The notification's own icon is used if non-zero, else the app's launcher icon, else
            // the framework star drawable, so the builder never gets 0.
            if (appNotification.getNotificationSmallIcon() != 0) {
                smallIcon = appNotification.getNotificationSmallIcon();
            } else {
                final int icon = context.getApplicationInfo().icon;
                smallIcon = icon != 0 ? icon : android.R.drawable.star_on;
            }

            final int accentColor = appNotification.getNotificationAccentColor();
            final CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
            final int defaults;

            // Vibration is added to the defaults only when VIBRATE is granted, matching the
            // channel setup above.
            if (context.checkCallingOrSelfPermission(permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                defaults = NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS;
            } else {
                defaults = NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_SOUND;
            }

            final String message = appNotification.getMessage();

            //noinspection deprecation
            notification = new NotificationCompat.Builder(context, resolvedChannelId).setAutoCancel(true)
                    .setContentIntent(contentIntent).setContentTitle(appName)
                    .setContentText(message).setDefaults(defaults)
                    .setSmallIcon(smallIcon).setTicker(message)
                    .setColor(accentColor).setPriority(Notification.PRIORITY_HIGH)
                    .setVisibility(Notification.VISIBILITY_PUBLIC).setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(message).setSummaryText(null)).build();
        }

        // A random id means each show posts a separate notification rather than replacing an
        // earlier one, unless two ids happen to collide.
        notificationManager.notify(random.nextInt(), notification);
    }

    private PendingIntent createContentIntent(final FilterableNotification filterable,
                                              final PendingIntent contentIntent,
                                              final boolean isLandingPage,
                                              final boolean isAppLink) {
        final Intent clickIntent = new Intent("com.calravik.internal.clicked", null, context, PlotBroadcastHandler.class);
        clickIntent.putExtra("notification", notificationSerializer.serialize(filterable));
        clickIntent.putExtra("isLandingPage", isLandingPage);

        clickIntent.putExtra("isAppLink", isAppLink);

        final int alarmFlag;
        if (contentIntent != null) {
            clickIntent.putExtra("pendingIntent", contentIntent);
            // With an original PendingIntent the click broadcast is reusable; built notifications
            // get FLAG_ONE_SHOT, so their click PendingIntent can be sent only once.
            alarmFlag = 0;
        } else {
            alarmFlag = PendingIntent.FLAG_ONE_SHOT;
        }

        // A random non-negative request code keeps each PendingIntent distinct, so the system does
        // not hand back an earlier one that shares this action and component.
        final int requestCode = random.nextInt(Integer.MAX_VALUE);

        return pendingIntentFactory.createPendingIntent(requestCode, clickIntent, alarmFlag);
    }

    @Override
    public final void clear() {
        // Cancels every notification this app has posted, not only the ones posted by this
        // instance.
        notificationManager.cancelAll();
    }
}
