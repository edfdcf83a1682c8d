package com.calravik.retail.android.internal.catalog;

import com.calravik.retail.android.internal.buffers.Table;

/**
 * Flag and level are single signed bytes defaulting to 0; amount and order are ints defaulting to
 * -1.
 */
@SuppressWarnings({"unused"})
public final class Item extends Table {
    public final String getLabel() {
        final int o = __offset(4);
        return o != 0 ? __string(o + bb_pos) : null;
    }
    public final String getSubtitle() {
        final int o = __offset(6);
        return o != 0 ? __string(o + bb_pos) : null;
    }
    public final byte getFlag() {
        final int o = __offset(8);
        // Returned as a signed byte, so a stored 0xFF reads as -1.
        return o != 0 ? bb.get(o + bb_pos) : 0;
    }
    public final byte getLevel() {
        final int o = __offset(10);
        return o != 0 ? bb.get(o + bb_pos) : 0;
    }
    public final int getAmount() {
        final int o = __offset(12);
        return o != 0 ? bb.getInt(o + bb_pos) : -1;
    }
    public final int getOrder() {
        final int o = __offset(14);
        return o != 0 ? bb.getInt(o + bb_pos) : -1;
    }
}
