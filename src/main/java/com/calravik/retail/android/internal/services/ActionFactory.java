package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

/**
 * Facts about the app and the device that the SDK reports, and the app's receivers for the SDK's public
 * actions (plot.FilterNotifications, plot.OpenNotification, plot.HandleGeotriggers).
 */
public interface ActionFactory {
    String getAppName();
    String getAppVersion();
    String getPlatform();
    String getPlatformVersion();
    String getFramework();
    String getFrameworkVersion();
    String getHardwareManufacturer();
    String getHardwareModel();
    boolean hasNotificationFilter();
    boolean hasCustomNotificationHandler();
    boolean hasCustomGeotriggerHandler();
    /**
     * The app's receiver class for one of the public actions, or none when the app has none for
     * it.
     */
    Option<Class<?>> getActionClass(String action, Option<PlotContext> plotContext);
}
