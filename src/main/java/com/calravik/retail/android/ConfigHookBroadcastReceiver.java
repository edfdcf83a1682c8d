package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.util.PackageUtils;
import com.calravik.retail.android.internal.util.PlotLog;

/**
 * {@link BroadcastReceiver} for configuring plot on the fly.
 * <p>
 * You should subclass this BroadcastReceiver and override {@link #loadConfig(PlotConfiguration, LoadConfigCallback)} for
 * loading the configuration at runtime.<br>
 * This can be a remote call by using a third party networking library such as Retrofit.
 * <p>
 * If you would like to test your config hook, you can call {@link #createTestConfigHookIntent(Context, PlotConfiguration)}
 * to create an intent for your config hook receiver and broadcast it with {@link Context#sendBroadcast(Intent)}.
 * Your configuration will be delivered, but not stored, and the instance of {@link PlotConfiguration} will be returned by
 * {@link #getTestConfiguration()}, which you can assert on.
 */
public abstract class ConfigHookBroadcastReceiver extends BroadcastReceiver {
    /**
     * Shared by every receiver instance and guarded by lock; it holds the last test configuration,
     * not one per test.
     */
    private static PlotConfiguration testConfiguration;
    private static final Object lock = new Object();

    private Context appContext = null;

    /**
     * Retrieve the context supplied to the {@link #onReceive(Context, Intent)} function.
     */
    protected Context getContext() {
        return appContext;
    }

    public ConfigHookBroadcastReceiver() {
    }

    /**
     * Asynchronously load the {@link PlotConfiguration} object.
     * <p>
     * Typically you would call an API endpoint on a background thread here.
     *
     * @param callback use this to return the {@link PlotConfiguration} object.
     */
    public abstract void loadConfig(PlotConfiguration currentConfig, LoadConfigCallback callback);

    /**
     * One-shot callback: the first call delivers the configuration and completes the tracking
     * task, and any later call throws.
     */
    static final class ConfigLoadCallback implements LoadConfigCallback {

        private final boolean testMode;
        private final boolean forceUpdate;
        private final boolean startPlot;

        private boolean loaded = false;
        private final ReceiverCallback task;

        private Context context;

        public ConfigLoadCallback(
                final boolean testMode, final boolean forceUpdate, final boolean startPlot, final Context context, final ReceiverCallback task
        ) {
            this.testMode = testMode;
            this.forceUpdate = forceUpdate;
            this.startPlot = startPlot;
            this.context = context;
            this.task = task;
        }

        @Override
        public final void loadWithConfig(final PlotConfiguration configuration) {
            // The flag is not synchronized, so the once-only check assumes the callback is not
            // raced from several threads.
            if (loaded) {
                throw new IllegalStateException("The callback is called more than once.");
            }

            loaded = true;
            try {
                if (testMode) {
                    deliverTestConfiguration(configuration);
                } else {
                    Plot.deliver(context, configuration, forceUpdate, startPlot);
                }
            } finally {
                // In finally so the tracking task completes even when delivery throws.
                task.decrement("ConfigHookBroadcastReceiver");
            }

            // Releases the context after use; any further call has already thrown on the loaded
            // flag.
            context = null;
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            // The application context is kept so that it outlives this receiver call and can be
            // used from loadConfig's background work.
            appContext = context.getApplicationContext();
            Bundle bundle = intent.getExtras();
            // An intent with no extras is ignored and loadConfig is never called.
            if (bundle == null) {
                return;
            }

            final boolean forceUpdate = bundle.getBoolean("forceUpdateLocation");
            final boolean startPlot = bundle.getBoolean("startPlot");
            // The configuration may be null when the extra is missing; subclasses receive it as
            // is.
            final PlotConfiguration config = (PlotConfiguration) bundle.getSerializable("plotConfiguration");
            // Defaults to false, so only intents built by createTestConfigHookIntent take the test
            // path.
            final boolean isTest = bundle.getBoolean("isTest", false);

            // The task is completed by ConfigLoadCallback, so loadConfig implementations must call
            // the callback exactly once.
            final ReceiverCallback task = EventTrackers.forContext(appContext).createCallback("ConfigHook");
            loadConfig(config, new ConfigLoadCallback(isTest, forceUpdate, startPlot, appContext, task));
        } catch (final Exception e) {
            PlotLog.logError(context, "ConfigHookBroadcastReceiver", "Unhandled exception in Config Hook", e);
        }
    }

    /**
     * @param context                    the context.
     * @param testConfiguration          the configuration to test.
     * @return an intent for testing a configuration.
     */
    public static Intent createTestConfigHookIntent(
            final Context context, final PlotConfiguration testConfiguration) {
        final String action = PackageUtils.qualifiedName(context, "plot.ConfigHook");
        final Intent intent = new Intent(action);

        // Limits the broadcast to this app's own package.
        intent.setPackage(context.getPackageName());
        intent.putExtra("forceUpdateLocation", false);
        intent.putExtra("startPlot", false);
        intent.putExtra("plotConfiguration", testConfiguration);
        intent.putExtra("isTest", true);
        return intent;
    }

    /**
     * Retrieves the configuration delivered while making a test.
     * This will block for up to 3 seconds if no result was received immediately.
     *
     * @return A test configuration, or null if none was delivered.
     */
    public static PlotConfiguration getTestConfiguration() {
        // Waits at most three times for one second each, about 3 seconds in all, and the wait
        // releases lock so delivery can proceed.
        synchronized (lock) {
            PlotConfiguration config = testConfiguration;
            for (int i = 0; i < 3; i++) {
                // config is read again after each wait, so a delivery during a wait ends the loop.
                if (config != null) {
                    break;
                } else {
                    try {
                        lock.wait(1000);
                        config = testConfiguration;
                    } catch (final InterruptedException e) {
                        // An interrupt gives up and returns null even if a configuration has
                        // arrived.
                        return null;
                    }
                }
            }

            return testConfiguration;
        }
    }

    static void deliverTestConfiguration(final PlotConfiguration config) {
        synchronized (lock) {
            testConfiguration = config;
            // Wakes any thread waiting in getTestConfiguration.
            lock.notifyAll();
        }
    }

    public interface LoadConfigCallback {
        void loadWithConfig(PlotConfiguration configuration);
    }
}
