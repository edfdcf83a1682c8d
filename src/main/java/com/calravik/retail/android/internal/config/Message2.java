package com.calravik.retail.android.internal.config;

import java.util.Map;

/**
 * A single notification text within a campaign. data holds its extra key/value pairs.
 */
public final class Message2 {
    public final String title;

    public final String body;
    public final int id;
    public final Map<String, String> data;

    public Message2(String title, String body, int id, Map<String, String> data) {
        this.title = title;
        this.body = body;
        this.id = id;
        this.data = data;
    }
}
