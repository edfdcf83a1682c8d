/*
 * Reads one region of a geohash tile, reached through Group.getRecord, which positions it with
 * __assign. Scalars and strings resolve through __offset with defaults. The position is an inline
 * struct read in place, opening hours are a separate table reached by following an offset, and the
 * custom fields, polygon points and trigger properties are vectors indexed below their counts.
 * Every nested view is handed the same ByteBuffer.
 */
package com.calravik.retail.android.internal.catalog;

import com.calravik.retail.android.internal.buffers.Table;
import java.nio.ByteBuffer;

/**
 * A notification's region: strings, ints, an inline Vec2 position, a child Stats table of opening
 * hours and three vectors (custom region fields, polygon points, trigger properties).
 */
@SuppressWarnings({"unused"})
public final class Record extends Table {
    final void __assign(int _i, ByteBuffer _bb) {
        bb_pos = _i;
        bb = _bb;
    }

    // Widened and masked like Catalog.getId, so values above Integer.MAX_VALUE stay positive.
    public final long getCampaignId() {
        final int o = __offset(4);
        return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0;
    }
    public final String getGeofenceId() {
        final int o = __offset(6);
        return o != 0 ? __string(o + bb_pos) : null;
    }
    public final String getRegionLabel() {
        final int o = __offset(8);
        return o != 0 ? __string(o + bb_pos) : null;
    }
    public final String getBeaconUuid() {
        final int o = __offset(10);
        return o != 0 ? __string(o + bb_pos) : null;
    }
    public final int getBeaconMajorId() {
        final int o = __offset(12);
        return o != 0 ? bb.getInt(o + bb_pos) : -1;
    }
    public final int getBeaconMinorId() {
        final int o = __offset(14);
        return o != 0 ? bb.getInt(o + bb_pos) : -1;
    }

    // The Vec2 sits inline in this table, so its position is o + bb_pos with no __indirect, unlike
    // getStats.
    public final Vec2 getPosition(Vec2 obj) {
        final int o = __offset(16);
        return o != 0 ? obj.__assign(o + bb_pos, bb) : null;
    }

    public final int getMatchRange() {
        final int o = __offset(18);
        return o != 0 ? bb.getInt(o + bb_pos) : -1;
    }

    public final Stats getStats(Stats obj) {
        final int o = __offset(20);
        if (o != 0) {
            obj.bb_pos = __indirect(o + bb_pos);
            obj.bb = bb;
            return obj;
        } else {
            return null;
        }
    }

    public final Note getCustomRegionField(Note obj, int j) {
        int o = __offset(22);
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
    public final int getCustomRegionFieldCount() {
        int o = __offset(22);
        return o != 0 ? __vector_len(o) : 0;
    }

    // Points are stored inline back to back, 12 bytes each (three floats), so j = 2 starts 24
    // bytes past __vector(o) and no offset is followed.
    public final Vec3 getPolygonPoint(Vec3 obj, int j) {
        int o = __offset(24);
        return o != 0 ? obj.__assign(__vector(o) + j * 12, bb) : null;
    }
    public final int getPolygonPointCount() {
        int o = __offset(24);
        return o != 0 ? __vector_len(o) : 0;
    }

    // j isn't range-checked; keep it below getTriggerPropertyCount().
    public final Badge getTriggerProperty(Badge obj, int j) {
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
    public final int getTriggerPropertyCount() {
        int o = __offset(28);
        return o != 0 ? __vector_len(o) : 0;
    }

}
