package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The SDK's public entry point. {@link #init(Context)} reads the app's assets/plotconfig.json and hands its
 * settings to the SDK's intent handler; the segmentation setters send one property each.
 */
public final class Plot {
    private static final String TAG = "Plot";
    static final String UPDATE_SETTINGS = "com.calravik.settings";
    static final String HANDLER = "com.calravik.retail.android.PlotBroadcastHandler";

    private static Context appContext;

    private Plot() {
    }

    /** Reads plotconfig.json and configures the SDK; a config without a public token is refused. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        JSONObject config;
        try (InputStream in = appContext.getAssets().open("plotconfig.json")) {
            config = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            Log.e(TAG, "Could not read plotconfig.json", e);
            return;
        }
        String publicToken = config.optString("publicToken", "");
        if (publicToken.isEmpty()) {
            Log.e(TAG, "No Public Token set. Ensure the plotconfig.json file is set up correctly.");
            return;
        }
        Bundle keys = new Bundle();
        keys.putString("public_token", publicToken);
        keys.putBoolean("enable_on_first_run", config.optBoolean("enableOnFirstRun", true));
        keys.putBoolean("debug_enabled", config.optBoolean("debug", false));
        send(keys);
    }

    /** Sets a text property that campaigns can segment on. */
    public static void setStringSegmentationProperty(String property, String value) {
        Bundle keys = new Bundle();
        keys.putStringArray("property", new String[]{"s_" + property, value});
        send(keys);
    }

    private static void send(Bundle keys) {
        if (appContext == null) {
            Log.e(TAG, "Plot.init must be called first");
            return;
        }
        appContext.sendBroadcast(new Intent(UPDATE_SETTINGS).setClassName(appContext, HANDLER).putExtra("keys", keys));
    }
}
