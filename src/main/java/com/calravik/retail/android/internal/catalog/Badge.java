package com.calravik.retail.android.internal.catalog;

import com.calravik.retail.android.internal.buffers.Table;

/**
 * Icon URL and description strings; either reads as null when absent.
 */
@SuppressWarnings({"unused"})
public final class Badge extends Table {
    public final String getIconUrl() {
        final int o = __offset(4);
        return o != 0 ? __string(o + bb_pos) : null;
    }
    public final String getDescription() {
        final int o = __offset(6);
        return o != 0 ? __string(o + bb_pos) : null;
    }
}
