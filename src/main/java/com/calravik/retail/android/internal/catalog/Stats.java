/*
 * Holds a region's seven opening-hours values, reached through Record.getStats. Each getter reads
 * its own field slot, 4 for Monday up to 16 for Sunday in steps of 2, and returns the stored
 * 32-bit value as a long.
 */
package com.calravik.retail.android.internal.catalog;

import com.calravik.retail.android.internal.buffers.Table;

/**
 * Opening hours for each weekday, Monday to Sunday, each stored as unsigned 32-bit; every one
 * reads as 0 when absent.
 */
@SuppressWarnings("unused")
public final class Stats extends Table {
    /**
     * The mask keeps the top bit as magnitude, so a stored int of -2 becomes 4294967294 rather
     * than -2.
     */
    public final long getOpeningHoursMon() {
        final int o = __offset(4);
        return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0;
    }

    public final long getOpeningHoursTue() {
        final int o = __offset(6);
        return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0;
    }

    public final long getOpeningHoursWed() {
        final int o = __offset(8);
        return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0;
    }

    public final long getOpeningHoursThu() {
        final int o = __offset(10);
        return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0;
    }

    public final long getOpeningHoursFri() {
        final int o = __offset(12);
        return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0;
    }

    public final long getOpeningHoursSat() {
        final int o = __offset(14);
        return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0;
    }

    public final long getOpeningHoursSun() {
        final int o = __offset(16);
        return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0;
    }
}
