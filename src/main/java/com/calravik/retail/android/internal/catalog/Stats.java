package com.calravik.retail.android.internal.catalog;

import com.calravik.retail.android.internal.buffers.Table;

/**
 * Seven counters, each stored as unsigned 32-bit; every one reads as 0 when absent.
 */
@SuppressWarnings("unused")
public final class Stats extends Table {
    public final long getHits() {
        final int o = __offset(4);
        // Masking keeps values above 2147483647 positive, for example 0x80000000 becomes
        // 2147483648.
        return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0;
    }

    public final long getMisses() {
        final int o = __offset(6);
        return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0;
    }

    public final long getErrors() {
        final int o = __offset(8);
        return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0;
    }

    public final long getRetries() {
        final int o = __offset(10);
        return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0;
    }

    public final long getTimeouts() {
        final int o = __offset(12);
        return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0;
    }

    public final long getBytesSent() {
        final int o = __offset(14);
        return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0;
    }

    public final long getBytesReceived() {
        final int o = __offset(16);
        return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0;
    }
}
