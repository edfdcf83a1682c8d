package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.calravik.retail.android.internal.model.RejectionMessage;
import com.calravik.retail.android.internal.reporting.SettingsService;
import com.calravik.retail.android.internal.util.PackageUtils;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The SDK's public entry point. {@link #init(Context)} reads the app's assets/plotconfig.json and hands its
 * settings to the SDK, through the app's config hook when it has one; the segmentation setters send one
 * property each.
 */
public final class Plot {
    private static final String TAG = "Plot";
    private static final String VERSION = "1.0.0";

    /**
     * Set by init. Until then, send drops every setting and isEnabled returns false.
     */
    private static Context appContext;

    private Plot() {
    }

    /** Reads plotconfig.json and configures the SDK, through the app's config hook when it has one. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        PlotConfiguration configuration;
        try (InputStream in = appContext.getAssets().open("plotconfig.json")) {
            // The \A delimiter makes next() return the whole file. An empty file throws here and
            // ends in the catch.
            JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            // A missing token becomes "", which deliver later refuses.
            configuration = new PlotConfiguration(json.optString("publicToken", ""));
            configuration.setEnableOnFirstRun(json.optBoolean("enableOnFirstRun", true));
            configuration.setDebug(json.optBoolean("debug", false));
            configuration.setShowStickyNotification(StickyNotificationValue.buildStickyNotification(
                    json.optString("showStickyNotification", StickyNotificationValue.NEVER.getValue())));
            configuration.setStickyNotificationText(json.optString("stickyNotificationText", null));
        } catch (Exception e) {
            Log.e(TAG, "Could not read plotconfig.json", e);
            return;
        }
        Intent hook = new Intent(PackageUtils.qualifiedName(appContext, "plot.ConfigHook")).setPackage(appContext.getPackageName());
        // If the app has no hook receiver, the configuration is applied directly. Otherwise the
        // hook receives it with the same flags deliver would get.
        if (appContext.getPackageManager().queryBroadcastReceivers(hook, 0).isEmpty()) {
            deliver(appContext, configuration, false, true);
        } else {
            appContext.sendBroadcast(hook.putExtra("plotConfiguration", configuration)
                    .putExtra("forceUpdateLocation", false).putExtra("startPlot", true));
        }
    }

    /**
     * Applies a configuration: the SDK stores its settings and, when asked, starts and updates. A configuration
     * without a public token is refused.
     */
    static void deliver(Context context, PlotConfiguration configuration, boolean forceUpdate, boolean startPlot) {
        if (configuration.getPublicToken() == null || configuration.getPublicToken().isEmpty()) {
            Log.e(TAG, RejectionMessage.PUBLIC_TOKEN_NOT_SET.message);
            return;
        }
        Bundle keys = new Bundle();
        keys.putString("public_token", configuration.getPublicToken());
        keys.putBoolean("enable_on_first_run", configuration.isEnableOnFirstRun());
        keys.putBoolean("debug_enabled", configuration.isDebug());
        keys.putBoolean("force_update", forceUpdate);
        keys.putBoolean("start_plot", startPlot);
        keys.putString(SettingsService.SHOW_NOTIFICATION_SETTING, configuration.getShowStickyNotification().getValue());
        // Sent only when set, so a missing text leaves no key at all.
        if (configuration.getStickyNotificationText() != null) {
            keys.putString("sticky_notification_text", configuration.getStickyNotificationText());
        }
        send(context, keys);
    }

    /** Sets a text property that campaigns can segment on. */
    public static void setStringSegmentationProperty(String property, String value) {
        Bundle keys = new Bundle();
        // The "s_" prefix marks a text property; name and value travel together as a two-element
        // array.
        keys.putStringArray("property", new String[]{"s_" + property, value});
        send(appContext, keys);
    }

    /** Whether the SDK is enabled on this device. */
    public static boolean isEnabled() {
        return appContext != null && PlotManager.get(appContext).settings.isServiceEnabled().getOrDefault(false);
    }

    public static String getVersion() {
        return VERSION;
    }

    private static void send(Context context, Bundle keys) {
        if (context == null) {
            Log.e(TAG, "Plot.init must be called first");
            return;
        }
        // An explicit intent to PlotBroadcastHandler, which routes the UPDATE_SETTINGS action
        // through PlotManager.
        context.sendBroadcast(new Intent(SettingsService.UPDATE_SETTINGS, null, context, PlotBroadcastHandler.class).putExtra("keys", keys));
    }
}
