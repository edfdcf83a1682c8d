/*
 * Reads a time span's start and end as 64-bit values, each -1 when absent; Catalog.getTimespan
 * creates these views.
 */
package com.calravik.retail.android.internal.catalog;

import com.calravik.retail.android.internal.buffers.Table;

@SuppressWarnings({"unused"})
public final class Timing extends Table {
    public final long getStart() {
        final int o = __offset(4);
        return o != 0 ? bb.getLong(o + bb_pos) : -1;
    }
    public final long getEnd() {
        final int o = __offset(6);
        return o != 0 ? bb.getLong(o + bb_pos) : -1;
    }
}
