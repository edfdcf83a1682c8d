package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.catalog.Container;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TimedValue;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Sends event sets to the backend and reports the result through a callback.
 */
public interface NotificationService {
    /**
     * On success this gives the location used, plus an optional container and tag.
     */
    interface SendCallback {
        void onSuccess(Set<Event> events, GeoLocation loc, Option<Container> container, Option<String> tag, Option<PlotContext> ctx);
        void onFailure(Exception error, Option<PlotContext> context);
    }

    /**
     * Send without location data; the callback gets the events back on success.
     */
    void publishSimple(
            Set<Event> events,
            Option<String> sessionToken,
            Option<Boolean> silent,
            Map<String, String> extras,
            SimpleCallback callback,
            Option<String> replaceTag,
            Option<PlotContext> context);

    interface SimpleCallback {
        void onSuccess(Set<Event> events, Option<PlotContext> context);
        void onFailure(Exception error, Option<PlotContext> context);
    }

    /**
     * Full send with location and trigger details; pendingTriggers carries timed geotriggers not
     * yet handled.
     */
    void publish(
            Set<Event> events,
            GeoLocation loc,
            float accuracy,
            Option<Long> timestamp,
            Option<String> sessionToken,
            Option<Boolean> silent,
            Map<String, String> extras,
            SendCallback callback,
            Option<String> replaceTag,
            boolean cancelInterrupted,
            TriggerType2 triggerType,
            int setId,
            boolean updateLocation,
            String tag,
            boolean wakeScreen,
            boolean varSilent,
            Collection<TimedValue> pendingTriggers,
            Option<PlotContext> context);
}
