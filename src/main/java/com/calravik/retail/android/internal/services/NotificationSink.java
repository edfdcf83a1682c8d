/*
 * Shows a FilterableNotification with flags for notifications enabled and location, plus an
 * optional replacement tag, or clears.
 */
package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.util.Option;

public interface NotificationSink {
    void clear();
    void show(FilterableNotification geoNotification, boolean notificationsEnabled, boolean setLocation, Option<String> replaceTag);
}
