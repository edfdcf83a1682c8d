package com.calravik.retail.android.internal.model;

import java.util.Date;

public final class DatedKey {
    public final String key;
    // Built from a timestamp given in seconds rather than milliseconds
    public final Date timestamp;

    public DatedKey(String key, long timestamp) {
        this.key = key;
        // Seconds are scaled to milliseconds, so 1500000000 becomes 1500000000000 ms.
        this.timestamp = new Date(timestamp * 1000);
    }
}
