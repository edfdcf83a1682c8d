/*
 * Contract for building notifications: two methods return a Notification and one returns nothing,
 * and each takes an optional small-icon resource id.
 */
package com.calravik.retail.android.internal.h;

import android.app.Notification;
import android.content.Intent;

import com.calravik.retail.android.internal.util.Option;

public interface NotificationFactory {
    Notification createNotification(String text, Intent onClickIntent, Option<Integer> smallIcon);

    void notifyFakeLocation(Option<Integer> smallIcon);

    Notification createEmulatorNotification(Option<Integer> smallIcon);
}
