package com.calravik.retail.android.internal.catalog;

import com.calravik.retail.android.internal.buffers.Table;

/**
 * URL and title strings; either reads as null when absent.
 */
@SuppressWarnings({"unused"})
public final class Link extends Table {
    public final String getUrl() {
        final int o = __offset(4);
        return o != 0 ? __string(o + bb_pos) : null;
    }
    public final String getTitle() {
        final int o = __offset(6);
        return o != 0 ? __string(o + bb_pos) : null;
    }
}
