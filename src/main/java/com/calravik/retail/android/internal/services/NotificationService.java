/*
 * Publishes event sets in two forms. publishSimple takes an advertising id, an opt-out flag,
 * segmentation properties and an optional public key. publish adds a location with accuracy, a
 * trigger type, battery and network state, and the tiles already loaded. Each form reports through
 * its own callback type.
 */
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

public interface NotificationService {
    /**
     * On success, the events come back with a GeoLocation, an optional Container, an optional
     * public key and an optional context. On failure, the exception comes back with the context.
     */
    interface SendCallback {
        void onSuccess(Set<Event> events, GeoLocation loc, Option<Container> container, Option<String> publicKey, Option<PlotContext> ctx);
        void onFailure(Exception error, Option<PlotContext> context);
    }

    /**
     * Takes no location, trigger or device state, unlike publish.
     */
    void publishSimple(
            Set<Event> events,
            Option<String> advertisingId,
            Option<Boolean> advertisingOptOut,
            Map<String, String> segmentationProperties,
            SimpleCallback callback,
            Option<String> publicKey,
            Option<PlotContext> context);

    /**
     * Carries only the events and the context, with no location or Container.
     */
    interface SimpleCallback {
        void onSuccess(Set<Event> events, Option<PlotContext> context);
        void onFailure(Exception error, Option<PlotContext> context);
    }

    /**
     * Full send with location and trigger details; loadedTiles names the tiles the device already
     * holds, with their versions.
     */
    void publish(
            Set<Event> events,
            GeoLocation location,
            float accuracy,
            Option<Long> beaconNotificationVersion,
            Option<String> advertisingId,
            Option<Boolean> advertisingOptOut,
            Map<String, String> segmentationProperties,
            SendCallback callback,
            Option<String> publicKey,
            boolean collectBeacons,
            TriggerType2 triggerType,
            int batteryLevel,
            boolean charging,
            String connectionType,
            boolean metered,
            boolean roaming,
            Collection<TimedValue> loadedTiles,
            Option<PlotContext> context);
}
