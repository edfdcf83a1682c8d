/*
 * Reads one campaign's fields on demand from the buffer it shares with its Container: each getter
 * asks __offset for its slot and returns a fixed default when that is 0. Container.getRecord
 * positions instances through __assign. The segmentation-property and time-span vectors hand out
 * Item and Timing views over the same buffer.
 */
package com.calravik.retail.android.internal.catalog;

import com.calravik.retail.android.internal.buffers.Table;
import java.nio.ByteBuffer;

/**
 * A campaign: read-only view of one table inside a shared ByteBuffer; bb and bb_pos locate it.
 */
@SuppressWarnings({"unused"})
public final class Catalog extends Table {
    // Widened and masked to stay unsigned, so a stored int of -1 reads as 4294967295; an absent id
    // reads as 0.
    public final long getId() {
        final int o = __offset(4);
        return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0;
    }
    public final String getServerId() {
        final int o = __offset(6);
        return o != 0 ? __string(o + bb_pos) : null;
    }
    public final String getMessage() {
        final int o = __offset(8);
        return o != 0 ? __string(o + bb_pos) : null;
    }
    public final String getData() {
        final int o = __offset(10);
        return o != 0 ? __string(o + bb_pos) : null;
    }
    public final byte getHandlerType() {
        final int o = __offset(12);
        return o != 0 ? bb.get(o + bb_pos) : 0;
    }
    // Any nonzero byte reads as true, and an absent flag reads as false.
    public final boolean isTriggerOnExit() {
        final int o = __offset(14);
        return o != 0 && 0 != bb.get(o + bb_pos);
    }
    public final boolean isIgnoreAppCooldown() {
        final int o = __offset(16);
        return o != 0 && 0 != bb.get(o + bb_pos);
    }
    public final int getDwellingMinutes() {
        final int o = __offset(18);
        // An absent dwelling time reads as -1, not 0.
        return o != 0 ? bb.getInt(o + bb_pos) : -1;
    }
    public final String getExperimentId() {
        final int o = __offset(20);
        return o != 0 ? __string(o + bb_pos) : null;
    }
    public final int getExperimentMessageId() {
        final int o = __offset(22);
        return o != 0 ? bb.getInt(o + bb_pos) : -1;
    }
    // A stored -1 and an absent timestamp read the same, so the two can't be told apart here.
    public final long getCampaignStartTimestamp() {
        final int o = __offset(24);
        return o != 0 ? bb.getLong(o + bb_pos) : -1;
    }
    public final long getCampaignEndTimestamp() {
        final int o = __offset(26);
        return o != 0 ? bb.getLong(o + bb_pos) : -1;
    }

    // Fills and returns the caller's Item so one instance can be reused in a loop. Elements are
    // 4-byte offsets, so j = 3 reads 12 bytes past __vector(o) before __indirect follows it. j
    // isn't range-checked; keep it below getSegmentationPropertyCount().
    public final Item getSegmentationProperty(Item obj, int j) {
        int o = __offset(28);
        if (o != 0) {
            int x = __vector(o) + j * 4;
            x = __indirect(x);
            obj.bb_pos = x;
            obj.bb = bb;
            return obj;
        } else {
            return null;
        }
    }

    public final int getSegmentationPropertyCount() {
        int o = __offset(28);
        return o != 0 ? __vector_len(o) : 0;
    }

    // Allocates a new Timing on every call, even when the vector is absent and null comes back.
    public final Timing getTimespan(int j) {
        Timing obj = new Timing();
        int o = __offset(30);
        if (o != 0) {
            int x = __vector(o) + j * 4;
            x = __indirect(x);
            obj.bb_pos = x;
            obj.bb = bb;
            return obj;
        } else {
            return null;
        }
    }

    public final int getTimespanCount() {
        int o = __offset(30);
        return o != 0 ? __vector_len(o) : 0;
    }

    // Returns this so Container.getRecord can reuse one Catalog across indices.
    public final Catalog __assign(int _i, ByteBuffer _bb) {
        bb_pos = _i;
        bb = _bb;
        return this;
    }
}
