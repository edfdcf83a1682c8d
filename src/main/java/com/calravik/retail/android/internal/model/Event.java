package com.calravik.retail.android.internal.model;

import java.util.Date;
import java.util.Map;

/**
 * An event waiting in the event store for upload: its local id, type, time and extra values.
 */
public final class Event {
    /**
     * Equality is by identity, since equals and hashCode are not overridden. The data map is kept
     * as given.
     */
    public final String id;
    public final String type;
    public final Date time;
    public final Map<String, String> data;

    public Event(String id, String type, Date time, Map<String, String> data) {
        this.id = id;
        this.type = type;
        this.time = time;
        this.data = data;
    }
}
