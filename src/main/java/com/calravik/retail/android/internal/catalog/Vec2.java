/*
 * Reads two floats stored inline at bb_pos and bb_pos + 4. Record.getPosition places it without
 * any offset lookup, and __assign returns this for chaining.
 */
package com.calravik.retail.android.internal.catalog;

import com.calravik.retail.android.internal.buffers.Struct;
import java.nio.ByteBuffer;

@SuppressWarnings({"unused"})
public final class Vec2 extends Struct {
    public final float getX() { return bb.getFloat(bb_pos + 0); }
    public final float getY() { return bb.getFloat(bb_pos + 4); }

    public final Vec2 __assign(int _i, ByteBuffer _bb) {
        bb_pos = _i;
        bb = _bb;
        return this;
    }
}
