/*
 * Holds a context and a NotificationManager together; NotificationPoster builds one and reads both
 * fields directly when it creates its notification channel.
 */
package com.calravik.retail.android.internal.h;

import android.app.NotificationManager;
import android.content.Context;

final class NotificationChannelHelper {
    final Context context;
    final NotificationManager notificationManager;

    public NotificationChannelHelper(final Context context, final NotificationManager notificationManager) {
        this.context = context;
        this.notificationManager = notificationManager;
    }

}
