/*
 * Opens a deep link described by a JSON notification payload, trying targets in a fixed order
 * until one resolves to an activity. The payload is parsed into four optional strings, and open
 * tries the app URL pinned to its package, the same URL with any handler, the Play Store page for
 * the package, and then the fallback URL. Each attempt builds an ACTION_VIEW intent and launches
 * it through the IntentLauncher only when the package manager can resolve it. If every attempt is
 * skipped or fails, it logs and starts the app's own launch intent.
 */
package com.calravik.retail.android.internal.h;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.internal.i.IntentLauncher;
import com.calravik.retail.android.internal.model.StringQuad;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.SomeOption;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppLinkHandler implements GcmHandler {

    private final Context context;
    /**
     * Supplies the app's launch intent and also performs the launch of intents that have already
     * resolved.
     */
    private final IntentLauncher intentSource;

    public AppLinkHandler(final Context context, final IntentLauncher intentSource) {
        this.context = context;
        this.intentSource = intentSource;
    }

    @Override
    public final void open(final String message) {
        final StringQuad payload = parseAppLink(message);

        // First try: when both URL and package are present, the view intent is restricted to that
        // package, so only the intended app can open it.
        if (!payload.androidAppUrl.isNone()
                && !payload.androidPackageName.isNone()
                && launchAndroidAppUrl(payload.androidAppUrl.get(), payload.androidPackageName.get())) {
            return;
        }

        // Second try drops the package restriction, so any installed app that handles the URL may
        // open it, including when the pinned app was not found.
        if (!payload.androidAppUrl.isNone()
                && launchAndroidAppUrl(payload.androidAppUrl.get(), null)) {

            return;
        }

        if (!payload.androidPackageName.isNone()
                && launchPlayStore(payload.androidPackageName.get(), payload.androidReferrer)) {
            return;
        }

        if (!payload.androidFallbackUrl.isNone()
                && launchFallbackUrl(payload.androidFallbackUrl.get())) {
            return;
        }

        PlotLog.logError(context, "SystemApplinkDao", "Failed app link. Falling back to opening app", null);
        final Intent applicationIntent = intentSource.getLaunchIntent();
        // Needed so startActivity works when the context is not an activity, such as an
        // application or service context.
        applicationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(applicationIntent);
    }

    private static Intent buildViewIntent(final String url) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        return intent;
    }

    /**
     * resolveActivity returns null when no installed activity handles the intent, and returning
     * false then lets open move on to the next target.
     */
    private boolean launch(final Intent intent) {
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            intentSource.launch(intent);
            return true;
        }

        return false;
    }

    private boolean launchAndroidAppUrl(final String url, final String packageName) {
        try {
            final Intent intent = buildViewIntent(url);

            if (packageName != null) {
                intent.setPackage(packageName);
            }

            return launch(intent);
        } catch (final Exception e) {
            PlotLog.logError(context, "SystemApplinkDao", "Failed to deliver AndroidAppUrl Intent", e);
            return false;
        }
    }

    private boolean launchPlayStore(final String packageName, final Option<String> referrer) {
        try {
            final String ref = referrer.isNone() ? "" : "&referrer=" + referrer.get();
            final String url = "market://details?id=" + packageName + ref;
            final Intent intent = buildViewIntent(url);
            intent.setPackage("com.android.vending"); // only allow opening of play store.

            return launch(intent);
        } catch (final Exception e) {
            PlotLog.logError(context, "SystemApplinkDao", "Failed to Open Play Store Intent", e);
            return false;
        }
    }

    private boolean launchFallbackUrl(final String url) {
        try {
            return launch(buildViewIntent(url));
        } catch (final Exception e) {
            PlotLog.logError(context, "SystemApplinkDao", "Failed to deliver FallbackUrl Intent", e);
            return false;
        }
    }

    /**
     * A missing or JSON-null field becomes none.
     */
    private StringQuad parseAppLink(final String notification) {
        try {
            // A JSONException, including input that is not a JSON object, is caught below and
            // yields four empty options, which sends open straight to the app-launch fallback.
            final JSONObject json = new JSONObject(notification);

            final Option<String> androidAppUrl = json.isNull("androidAppUrl")
                    ? NoneOption.none() : new SomeOption<>(json.getString("androidAppUrl"));

            final Option<String> androidPackageName = json.isNull("androidPackageName")
                    ? NoneOption.none() : new SomeOption<>(json.getString("androidPackageName"));

            final Option<String> androidFallbackUrl = json.isNull("androidFallbackUrl")
                    ? NoneOption.none() : new SomeOption<>(json.getString("androidFallbackUrl"));

            final Option<String> referrer = json.isNull("androidReferrer")
                    ? NoneOption.none() : new SomeOption<>(json.getString("androidReferrer"));

            return new StringQuad(androidAppUrl, androidPackageName, androidFallbackUrl, referrer);
        } catch (final JSONException e) {
            PlotLog.logError(context, "SystemApplinkDao", "Failed to parse Applink notification", e);
            return new StringQuad(NoneOption.none(), NoneOption.none(), NoneOption.none(), NoneOption.none());
        }
    }
}
