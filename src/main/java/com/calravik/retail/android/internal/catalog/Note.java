package com.calravik.retail.android.internal.catalog;

import com.calravik.retail.android.internal.buffers.Table;

/**
 * A custom region field's key and value strings; either reads as null when absent.
 */
@SuppressWarnings({"unused"})
public final class Note extends Table {
    public final String getKey() {
        final int o = __offset(4);
        return o != 0 ? __string(o + bb_pos) : null;
    }
    public final String getValue() {
        final int o = __offset(6);
        return o != 0 ? __string(o + bb_pos) : null;
    }
}
