/*
 * Receives external region trigger intents and checks their property maps against the external
 * region matcher. The matcher's region list is refreshed with a new location when the last refresh
 * is too old. A refresh younger than one minute is used directly. Otherwise a location is
 * requested, and on success the matcher is refreshed, the time is stored and the check runs. If no
 * location comes back, a refresh younger than fifteen minutes is still used for the check. onReset
 * clears both the matcher and the stored time, and the other lifecycle hooks do nothing.
 */
package com.calravik.retail.android.internal.geofence;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.ReceiverRegistry;
import com.calravik.retail.android.internal.listener.Listener;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.TriggerData;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.reporting.NotificationListener;
import com.calravik.retail.android.internal.reporting.ResultDispatcher;
import com.calravik.retail.android.internal.services.Clock;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.j.LocationListener;
import com.calravik.retail.android.internal.j.LocationRequester;
import com.calravik.retail.android.internal.util.Listeners;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.SomeOption;
import com.calravik.retail.android.internal.util.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

// Listens to external-region-trigger intents.
// If the current location cannot be determined, the last match is
// reused when it is sufficiently recent.
public final class ExternalRegionTrigger implements ReceiverRegistry, Listener {

    final Clock clock;
    private final Listeners listeners;
    final TriggerListener matcher;
    private final LocationRequester locationProvider;
    private final NotificationListener analytics;
    private final Preferences settings;

    final ResultDispatcher dispatcher;

    final Context context;

    /**
     * Clock time in milliseconds of the last successful matcher refresh; it is None until then and
     * after onReset, which makes isRecentlyChecked return false.
     */
    Option<Long> lastCheckTime = NoneOption.none();

    public ExternalRegionTrigger(Clock clock, Listeners listeners, TriggerListener matcher
            , ResultDispatcher dispatcher, LocationRequester locationProvider, NotificationListener analytics,
                                 Preferences settings, Context context) {

        this.clock = clock;
        this.listeners = listeners;
        this.matcher = matcher;
        this.dispatcher = dispatcher;
        this.locationProvider = locationProvider;
        this.analytics = analytics;
        this.settings = settings;
        this.context = context;
    }

    @Override
    public Collection<String> getActions() {
        // A single action, which must equal the string compared in dispatch.
        return Collections.singletonList("com.calravik.internal.external-region-trigger");
    }

    @Override
    public void dispatch(Intent intent, final ReceiverCallback callback) {
        if ("com.calravik.internal.external-region-trigger".equals(intent.getAction())) {

            // The "request" extra is cast to TriggerData; its property maps, trigger type and
            // properties feed the log line and checkRegions.
            final TriggerData data = (TriggerData) intent.getSerializableExtra("request");

            // An unset enabled flag counts as enabled, so only an explicit false drops the
            // trigger, and it does so before any location work.
            if (!settings.isServiceEnabled().getOrDefault(Boolean.TRUE)) {
                PlotLog.logDebug(context, NoneOption.none(), "ExternalRegion", "There was an external trigger but Plot is disabled.");
                return;
            }

            final Option<PlotContext> plotContext = dispatcher.findResult(TriggerType2.TRIGGER_EXTERNAL_REGION, getClass());

            Collection<? extends Map<String, String>> propertyMaps = Collections.unmodifiableList(data.propertyMaps);
            String propertyMapsText;
            if (propertyMaps == null) {
                propertyMapsText = "(null)";
            } else {
                // Renders the maps as a bracketed, comma-separated list for the log; for example,
                // two maps give "[a,b]", where a and b are their mapToString forms.
                StringBuilder builder = new StringBuilder();
                builder.append('[');
                boolean first = true;
                for (Map<String, String> map : propertyMaps) {
                    if (first) {
                        first = false;
                    } else {
                        builder.append(",");
                    }
                    builder.append(StringUtils.mapToString(map));
                }
                propertyMapsText = builder.append(']').toString();
            }

            PlotLog.logDebug(
                    context,
                    plotContext,
                    "ExternalRegion",
                    "Checking external regions for %s: %s",
                    data.triggerType,
                    propertyMapsText
            );

            boolean shortCheck = true;
            // Within one minute of the last refresh the cached regions count as current, so the
            // check runs at once without a location request.
            if (isRecentlyChecked(shortCheck)) {
                checkRegions(data, callback, plotContext);
            } else {
                // either the location is not known, or it is outdated.
                callback.increment("ExternalRegion");

                // The counter raised just above is lowered in the callback's finally block, so the
                // work stays counted until the location answer arrives.
                dispatcher.sendResult(plotContext);
                locationProvider.request(new LocationListener() {
                    @Override
                    public void onLocationResult(Option<GeoLocationWithAccuracy> location) {
                        try {
                            if (location.isSome()) {
                                matcher.onMatch(location.get());
                                // The time is recorded only after onMatch has replaced the region
                                // list, so it marks when the cached regions were last refreshed.
                                lastCheckTime =
                                        new SomeOption<>(clock.getDate()
                                                .getTime());

                                checkRegions(data, callback, plotContext);

                            } else {
                                // Falls back to the fifteen-minute window. For example, a refresh
                                // 10 minutes ago fails the one-minute check but passes here, so
                                // the check runs against those regions.
                                if (isRecentlyChecked(false)) {

                                    checkRegions(data, callback, plotContext);
                                } else {
                                    PlotLog.logDebug(context, plotContext, "ExternalRegion", "Failed to check for external region trigger: current location unknown");
                                }
                            }
                        } finally {
                            // Runs in finally, so the context is stored and the count lowered even
                            // if matching throws.
                            dispatcher.storeResult(plotContext);

                            callback.decrement("ExternalRegion");
                        }
                    }
                }, plotContext);
            }

            // Reached right after the request is issued, before the callback runs; the callback
            // makes its own storeResult call.
            dispatcher.storeResult(plotContext);
        }
    }

    /**
     * Compares the absolute gap between now and the last refresh with 60000 ms (short) or 900000
     * ms (long). For example, 30 s ago passes both windows, while 5 min ago passes only the long
     * one.
     */
    final boolean isRecentlyChecked(boolean shortCheck) {
        if (lastCheckTime.isNone()) return false;

        long last = lastCheckTime.get();
        long now = clock.getDate().getTime();
        long window = shortCheck
                ? 60000L
                : 900000L;

        return Math.abs(last - now) < window;
    }

    final void checkRegions(TriggerData data, ReceiverCallback callback, Option<PlotContext> plotContext) {
        // Records the trigger type for analytics before handing the trigger to the matcher.
        analytics.onTriggerType(RegionType.EXTERNAL);
        matcher.sendTrigger(Collections.unmodifiableList(data.propertyMaps), data.triggerType, data.properties, callback, plotContext);
    }

    @Override
    public void onReset(ReceiverCallback action, final Option<PlotContext> plotContext) {
        matcher.reset();
        lastCheckTime = NoneOption.none();
    }

    @Override
    public void onAbort(ReceiverCallback action, Option<PlotContext> plotContext) {

    }

    @Override
    public void onStop(ReceiverCallback action) {

    }

    @Override
    public void onStart(ReceiverCallback action, Option<PlotContext> plotContext) {

    }

    @Override
    public void onDestroy(ReceiverCallback action) {

    }
}
