package com.calravik.retail.android.internal.h;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.calravik.retail.android.internal.services.AlarmFactory;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.SomeOption;

/**
 * Builds the sticky, ongoing notifications on the "Plot-sticky-channel" channel, creating that
 * channel lazily before the first notification is built.
 */
public final class StickyNotifier implements NotificationFactory
{
    private final AlarmFactory intentFactory;
    private final Context context;
    /**
     * Set once the channel has been created, so the channel setup runs at most once per instance.
     */
    private boolean channelCreated;
    private final NotificationManager notificationManager;

    public StickyNotifier(Context context, AlarmFactory intentFactory, NotificationManager notificationManager)
    {

        this.channelCreated = false;
        this.context = context;
        this.intentFactory = intentFactory;
        this.notificationManager = notificationManager;
    }

    /**
     * Creates the sticky notification channel once, on Android Oreo or later.
     */
    private void createChannel()
    {
        if (!channelCreated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The flag is set before the channel is registered, so a failing registration is not
            // retried by this instance.
            channelCreated = true;
            // The channel id must match the id passed to NotificationCompat.Builder in
            // buildNotification. Low importance keeps the notification silent on Oreo and later.
            NotificationChannel channel = new NotificationChannel("Plot-sticky-channel", "Background updates", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.enableLights(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public final void notifyFakeLocation(Option<Integer> smallIcon)
    {
        Notification notification = buildNotification(getAppName(), NoneOption.none(), "You are using fake location testing (uses more battery)", smallIcon);
        // Fixed id 10000, so repeated calls replace the same notification rather than stacking new
        // ones.
        notificationManager.notify(10000, notification);
    }

    @Override
    public final Notification createNotification(String text, Intent onClickIntent, Option<Integer> smallIcon)
    {
        // Request code 1009 with FLAG_UPDATE_CURRENT means each call reuses one PendingIntent slot
        // and replaces the extras of the previous click intent.
        PendingIntent pendingIntent = intentFactory.createPendingIntent(1009,
                                                                        onClickIntent,
                                                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // No title is passed here, so the notification shows only the given text.
        return buildNotification(NoneOption.none(), new SomeOption<>(pendingIntent), text, smallIcon);
    }

    /**
     * Gets the currently running app name.
     * Can only get the application name by getting the label resource of the ApplicationInfo.
     * @return The app name or Plot Projects.
     */
    private Option<String> getAppName()
    {
        String appName;
        try
        {
            // Try getting the app name by the application info
            appName = context.getString(context.getApplicationInfo().labelRes);
        }
        catch (Exception e)
        {
            // Failed, setting app name to Plot Projects
            PlotLog.logDebug(context, NoneOption.none(), "STICKY_NOTIFICATION", "App name resource not found, setting Plot default");
            appName = "Plot Projects";
        }
        // Always returns a value, so callers always get a title.
        return new SomeOption<>(appName);
    }

    private int getIconResId(Option<Integer> smallIcon)
    {
        // An absent icon and an icon id of 0 are both treated as "no icon given".
        int iconId = smallIcon.getOrDefault(0);
        if (iconId != 0)
        {
            return smallIcon.get();
        }
        // Fall back to the app icon, or to a system icon when the app has none
        if (context.getApplicationInfo().icon == 0)
        {
            // A notification needs a non-zero small icon, so a system drawable is used when the
            // app has no icon.
            return android.R.drawable.star_on;
        }
        return context.getApplicationInfo().icon;
    }

    private Notification buildNotification(Option<String> title, Option<PendingIntent> contentIntent, String content, Option<Integer> smallIcon)
    {
        // The channel must exist before the notification is posted on Oreo and later, so it is
        // ensured on every build.
        createChannel();
        int iconId = getIconResId(smallIcon);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Plot-sticky-channel")
            .setSmallIcon(iconId)
            .setAutoCancel(false)
            .setGroup("plot-sticky")
            .setContentText(content)
            .setPriority(NotificationCompat.PRIORITY_LOW)  // Pre-Oreo
            .setVisibility(NotificationCompat.VISIBILITY_SECRET) // Do not show on lockscreen
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setLocalOnly(true) // Will not be bridged to other devices
            .setShowWhen(false); // Do not show the time

        // Set the click intent when one was given
        if (contentIntent.isSome())
        {
            builder.setContentIntent(contentIntent.get());
        }
        // Set the title when one was given
        if (title.isSome())
        {
            builder.setContentTitle(title.get());
        }
        Notification notification = builder.build();
        // Ongoing, and won't be removed if the user clicks "Clear All"
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        return notification;
    }

    @Override
    public final Notification createEmulatorNotification(Option<Integer> smallIcon)
    {
        return buildNotification(getAppName(), NoneOption.none(), "You are using a emulator test (uses more battery)", smallIcon);
    }
}
