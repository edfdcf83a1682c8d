/*
 * Holds the inputs of one upload request: device id, queued events, current location and its
 * accuracy, advertising id and opt-out, segmentation properties, capabilities, device conditions
 * and loaded tiles. KEYS is a fixed, read-only list of twelve string keys built once when the
 * class loads. All fields are final, and the constructor stores the given collections and maps
 * directly without copying them.
 */
package com.calravik.retail.android.internal.config;

import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.TimedValue;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Config {
    public static final List<String> KEYS;

    static {
        // The initial capacity of 12 matches the twelve keys added below, so the list never has to
        // grow.
        List<String> list = new ArrayList<String>(12);

        list.add("version2response");
        list.add("regionExit");
        list.add("cooldownGroups");
        list.add("cooldownOverride");
        list.add("landingPage");
        list.add("resendability");
        list.add("geotrigger");
        list.add("suspend");
        list.add("applink");
        list.add("segmentationIds");
        list.add("externalRegion");
        list.add("country");

        // Wrapping makes KEYS read-only, so add, remove or set on it throws
        // UnsupportedOperationException.
        KEYS = Collections.unmodifiableList(list);
    }

    public final String deviceId;

    public final Collection<Message2> events;

    public final GeoLocation location;

    public final float accuracy;
    /**
     * An absent beacon notification version is an empty Option rather than null, like the
     * advertising fields.
     */
    public final Option<Long> beaconNotificationVersion;
    public final Option<String> advertisingId;
    public final Option<Boolean> advertisingOptOut;
    public final Map<String, String> segmentationProperties;
    public final Collection<String> capabilities;
    /**
     * The device conditions captured for this request, such as connection, charging, battery and
     * roaming state.
     */
    public final Options updateConditions;
    public final Collection<TimedValue> loadedTiles;

    /**
     * The parameter order differs from the field order: beaconNotificationVersion comes before
     * advertisingId here. Check positions carefully when calling.
     */
    public Config(String deviceId,
                   Collection<Message2> events,
                   GeoLocation location,
                   float accuracy,
                   Option<Long> beaconNotificationVersion,
                   Option<String> advertisingId,
                   Option<Boolean> advertisingOptOut,
                   Map<String, String> segmentationProperties,
                   Collection<String> capabilities,
                   Options updateConditions,
                   Collection<TimedValue> loadedTiles) {
        this.deviceId = deviceId;
        this.events = events;
        this.location = location;
        this.accuracy = accuracy;
        this.advertisingId = advertisingId;
        this.advertisingOptOut = advertisingOptOut;
        this.segmentationProperties = segmentationProperties;
        this.beaconNotificationVersion = beaconNotificationVersion;
        this.capabilities = capabilities;
        this.updateConditions = updateConditions;
        this.loadedTiles = loadedTiles;
    }
}
