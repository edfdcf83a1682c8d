/*
 * Reports app, platform, device and framework details, falling back to fixed strings such as
 * "unknown" when a lookup fails or yields null. Framework detection probes for well-known classes
 * by name. The handler checks look for broadcast receivers in the app's own package that listen
 * for a qualified action name. Those checks and getActionClass all go through
 * findBroadcastReceiverClass, which rejects a lookup that matches more than one receiver.
 */
package com.calravik.retail.android.internal.h;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.services.ActionFactory;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Options;
import com.calravik.retail.android.internal.util.PackageUtils;
import com.calravik.retail.android.internal.util.PlotLog;

import java.util.List;

public final class SystemInfoProvider implements ActionFactory {
    private final Context context;

    public SystemInfoProvider(final Context context) {
        this.context = context;
    }

    @Override
    public final String getAppName() {
        final String packageName = context.getPackageName();

        try {
            // Any failure, such as NameNotFoundException, lands in the empty catch, and the name
            // falls back to "unknown: " plus the package name.
            final ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            final CharSequence name = context.getPackageManager().getApplicationLabel(info);

            if (null != name) {
                return name.toString();
            }
        } catch (final Exception e) {

        }

        return "unknown: " + packageName;
    }

    @Override
    public final String getAppVersion() {
        try {
            // A package without a versionName, or a failed lookup, reports "unknown".
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            if (null != info.versionName) {
                return info.versionName;
            }
        } catch (final Exception e) {

        }

        return "unknown";
    }

    @Override
    public final String getPlatform() {
        return "Android";
    }

    @Override
    public final String getPlatformVersion() {
        if (null != Build.VERSION.RELEASE) {
            return Build.VERSION.RELEASE;
        }

        return "unknown";
    }

    @Override
    public final String getFramework() {
        // Each probe overwrites the previous result, so when several runtimes are present the last
        // match wins: xamarin over appcelerator over cordova.
        String framework = "native";

        try {
            Class.forName("org.apache.cordova.CordovaActivity");
            framework = "cordova";
        } catch (final Exception ignored) {
        }

        try {
            Class.forName("org.appcelerator.titanium.TiActivity");
            framework = "appcelerator";
        } catch (final Exception ignored) {
        }

        try {
            Class.forName("mono.android.Runtime");
            framework = "xamarin";
        } catch (final Exception ignored) {
        }

        return framework;
    }

    /**
     * Uses the same order as getFramework, so the version of the last detected framework wins.
     * Returns an empty string when none is found. Throwable is caught because reflective lookup,
     * instantiation and invoke can raise errors as well as exceptions.
     */
    @Override
    public final String getFrameworkVersion() {
        String version = "";

        try {
            final Class<?> cordovaWebView = Class.forName("org.apache.cordova.CordovaWebView");
            version = (String) cordovaWebView.getField("CORDOVA_VERSION").get(cordovaWebView);
        } catch (final Throwable ignored) {
        }

        try {
            final Class<?> titanium = Class.forName("ti.modules.titanium.TitaniumModule");
            // Titanium's version comes from calling getVersion on a fresh instance made with the
            // no-argument constructor.
            version = (String) titanium.getMethod("getVersion").invoke(titanium.newInstance());
        } catch (final Throwable ignored) {
        }

        try {
            Class.forName("mono.android.Runtime");
            // Xamarin has no version lookup here, so its presence only sets a placeholder string.
            version = "unknown mono version";
        } catch (final Throwable ignored) {
        }

        return version;
    }

    @Override
    public final String getHardwareManufacturer() {
        if (null != Build.MANUFACTURER) {
            return Build.MANUFACTURER;
        }

        return "unknown";
    }

    @Override
    public final String getHardwareModel() {
        if (null != Build.MODEL) {
            final String manufacturer = getHardwareManufacturer();

            // Strips a repeated maker prefix: manufacturer "Maker" and model "Maker Z5" give "Z5",
            // and a model not starting with the manufacturer is returned unchanged.
            return Build.MODEL.startsWith(manufacturer) ? Build.MODEL.substring(manufacturer.length()).trim() : Build.MODEL;
        }

        return "unknown";
    }

    @Override
    public final boolean hasNotificationFilter() {
        // Several matching receivers make the lookup return none, so this reports false in that
        // case too.
        final Option<Class<?>> receiver = getActionClass("plot.FilterNotifications", NoneOption.none());

        return !receiver.isNone();
    }

    @Override
    public final boolean hasCustomNotificationHandler() {
        // The counting is done by PackageUtils; any positive count returns true.
        final int count = PackageUtils.countOpenNotificationReceivers(context);

        return count > 0;
    }

    @Override
    public final boolean hasCustomGeotriggerHandler() {
        final Option<Class<?>> receiver = getActionClass("plot.HandleGeotriggers", NoneOption.none());
        return !receiver.isNone();
    }

    @Override
    public final Option<Class<?>> getActionClass(final String action, final Option<PlotContext> context) {
        return findBroadcastReceiverClass(action, context, this.context);
    }

    public static Option<Class<?>> findBroadcastReceiverClass(final String receiverName, final Option<PlotContext> plotContext, final Context context) {
        final PackageManager packageManager = context.getPackageManager();
        // The action is the receiver name made package-qualified by PackageUtils, and setPackage
        // limits the query to this app's own receivers.
        final Intent intent = new Intent(PackageUtils.qualifiedName(context, receiverName));
        intent.setPackage(context.getPackageName());
        final List<ResolveInfo> infos = packageManager.queryBroadcastReceivers(intent, 0);
        Class<?> receiver = null;

        try {
            for (final ResolveInfo info : infos) {
                // The class is loaded before the duplicate check, so a second receiver whose class
                // cannot be loaded ends in the ClassNotFoundException branch rather than the
                // warning.
                final Class<?> found = Class.forName(info.activityInfo.name);

                // A second match makes the result ambiguous, so it logs a debug warning and
                // returns none instead of picking one.
                if (null != receiver) {
                    PlotLog.logDebug(context, plotContext, "SystemPhoneStateDao", "Warning: Multiple receivers for '%s' registered.", receiverName);

                    return NoneOption.none();
                }

                receiver = found;
            }
        } catch (final ClassNotFoundException e) {
            PlotLog.logError(context, "SystemPhoneStateDao", "ClassNotFoundException", e);

            return NoneOption.none();
        }

        // receiver is null when no receiver matched; otherwise it holds the single loaded class.
        return Options.optionOf(receiver);
    }
}
