/*
 * Reads one named count from the buffer; the name is null and the count -1 when their fields are
 * absent.
 */
package com.calravik.retail.android.internal.catalog;

import com.calravik.retail.android.internal.buffers.Table;

@SuppressWarnings({"unused"})
public final class Counter extends Table {
    public final String getName() {
        final int o = __offset(4);
        return o != 0 ? __string(o + bb_pos) : null;
    }
    public final int getCount() {
        final int o = __offset(6);
        return o != 0 ? bb.getInt(o + bb_pos) : -1;
    }
}
