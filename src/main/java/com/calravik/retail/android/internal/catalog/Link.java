package com.calravik.retail.android.internal.catalog;

import com.calravik.retail.android.internal.buffers.Table;

/**
 * A server-side property's key and value strings; either reads as null when absent.
 */
@SuppressWarnings({"unused"})
public final class Link extends Table {
    public final String getKey() {
        final int o = __offset(4);
        return o != 0 ? __string(o + bb_pos) : null;
    }
    public final String getValue() {
        final int o = __offset(6);
        return o != 0 ? __string(o + bb_pos) : null;
    }
}
