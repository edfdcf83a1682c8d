package com.calravik.retail.android.internal.config;

import java.util.Map;

/**
 * An event of the upload request: its local id, event type, seconds since it happened and extra
 * key/value pairs.
 */
public final class Message2 {
    public final String localId;

    public final String eventType;
    public final int secondsAgo;
    public final Map<String, String> extra;

    public Message2(String localId, String eventType, int secondsAgo, Map<String, String> extra) {
        this.localId = localId;
        this.eventType = eventType;
        this.secondsAgo = secondsAgo;
        this.extra = extra;
    }
}
