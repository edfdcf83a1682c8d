package com.calravik.retail.android.internal.config;

import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Map;

/**
 * Holds the delivery content of a configuration without any geometry, radius or options.
 */
public final class Campaign {
    public final String deviceId;

    /** The events in this campaign. */
    public final Collection<Message2> events;

    /**
     * advertisingId and advertisingOptOut are Options, so an absent value is an empty Option
     * rather than null.
     */
    public final Option<String> advertisingId;
    public final Option<Boolean> advertisingOptOut;
    public final Map<String, String> segmentationProperties;

    public Campaign(String deviceId,
                    Collection<Message2> events,
                    Option<String> advertisingId,
                    Option<Boolean> advertisingOptOut,
                    Map<String, String> segmentationProperties) {
        this.deviceId = deviceId;
        this.events = events;
        this.advertisingId = advertisingId;
        this.advertisingOptOut = advertisingOptOut;
        this.segmentationProperties = segmentationProperties;
    }
}
