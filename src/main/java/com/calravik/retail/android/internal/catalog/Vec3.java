/*
 * Reads three consecutive floats at bb_pos, bb_pos + 4 and bb_pos + 8. Their 12 bytes in all are
 * the stride Record.getPolygonPoint uses to step between points.
 */
package com.calravik.retail.android.internal.catalog;

import com.calravik.retail.android.internal.buffers.Struct;
import java.nio.ByteBuffer;

@SuppressWarnings({"unused"})
public final class Vec3 extends Struct {
    public final float getX() { return bb.getFloat(bb_pos + 0); }
    public final float getY() { return bb.getFloat(bb_pos + 4); }
    public final float getZ() { return bb.getFloat(bb_pos + 8); }

    public final Vec3 __assign(int _i, ByteBuffer _bb) {
        bb_pos = _i;
        bb = _bb;
        return this;
    }
}
