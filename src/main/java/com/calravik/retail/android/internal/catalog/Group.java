package com.calravik.retail.android.internal.catalog;

import com.calravik.retail.android.internal.buffers.Table;
import java.nio.ByteBuffer;

/**
 * A geohash tile: its geohash, its version and a vector of Records.
 */
@SuppressWarnings({"unused"})
public final class Group extends Table {
    // Package-private, so only classes in this package can repoint a Group.
    final void __assign(int _i, ByteBuffer _bb) {
        bb_pos = _i;
        bb = _bb;
    }

    public final String getGeohash() {
        final int o = __offset(4);
        return o != 0 ? __string(o + bb_pos) : null;
    }
    public final long getVersion() {
        final int o = __offset(6);
        // An absent version reads as 0, unlike the -1 used for times in Catalog and Timing.
        return o != 0 ? bb.getLong(o + bb_pos) : 0;
    }

    public final Record getRecord(int j) {
        Record obj = new Record();
        return getRecord(obj, j);
    }

    // Field slot 10 is used; slot 8 is never read by this class.
    public final Record getRecord(Record obj, int j) {
        int o = __offset(10);
        if (o != 0) {
            int x = __vector(o) + j * 4;
            x = __indirect(x);
            obj.__assign(x, bb);
            return obj;
        } else {
            return null;
        }
    }

    public final int getRecordCount() {
        int o = __offset(10);
        return o != 0 ? __vector_len(o) : 0;
    }

}
