package com.calravik.retail.android.internal.h;

import android.app.Notification;
import android.content.Intent;

import com.calravik.retail.android.internal.util.Option;

public interface NotificationFactory {
    Notification createClickNotification(String channelId, Intent clickIntent, Option<Integer> defaultIconId);

    void show(Option<Integer> defaultIconId);

    Notification createNotification(Option<Integer> defaultIconId);
}
