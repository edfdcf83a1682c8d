/*
 * Gives read access to one segmentation property, which Catalog.getSegmentationProperty positions
 * on its campaign's buffer. Each getter resolves its field through __offset and returns the
 * default when that is 0.
 */
package com.calravik.retail.android.internal.catalog;

import com.calravik.retail.android.internal.buffers.Table;

/**
 * A segmentation property. Property type and operator are single signed bytes defaulting to 0;
 * interval and occurrences are ints defaulting to -1.
 */
@SuppressWarnings({"unused"})
public final class Item extends Table {
    public final String getKey() {
        final int o = __offset(4);
        return o != 0 ? __string(o + bb_pos) : null;
    }
    public final String getValue() {
        final int o = __offset(6);
        return o != 0 ? __string(o + bb_pos) : null;
    }
    // Both bytes come back signed, so a stored 0xC8 reads as -56.
    public final byte getPropertyType() {
        final int o = __offset(8);
        return o != 0 ? bb.get(o + bb_pos) : 0;
    }
    public final byte getOperator() {
        final int o = __offset(10);
        return o != 0 ? bb.get(o + bb_pos) : 0;
    }
    public final int getInterval() {
        final int o = __offset(12);
        return o != 0 ? bb.getInt(o + bb_pos) : -1;
    }
    public final int getOccurrences() {
        final int o = __offset(14);
        return o != 0 ? bb.getInt(o + bb_pos) : -1;
    }
}
