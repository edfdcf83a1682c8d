/*
 * Acts as the root view of a whole buffer: parseContainer reads the root offset, and every other
 * view is reached from the Container it returns. Callers walk vectors of Group tiles, Tag
 * sections, Catalog records, Counter entries and Link server-side properties, each kept at a fixed
 * field slot and fetched by index below the matching count getter. Every child view shares this
 * ByteBuffer and reads lazily, so changing the buffer changes what they all return.
 */
package com.calravik.retail.android.internal.catalog;

import com.calravik.retail.android.internal.buffers.Table;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings({"unused"})
public final class Container extends Table {
    public final boolean isLive() {
        final int o = __offset(4);
        return o != 0 && 0 != bb.get(o + bb_pos);
    }

    // Switches the caller's own buffer to little-endian in place, so the caller's later reads of
    // it use that order too. The stored root offset is added to the current position: with
    // position 16 and a stored int of 24, bb_pos becomes 40. The read is absolute, so the position
    // isn't advanced.
    public static Container parseContainer(ByteBuffer containerBuffer) {
        Container container = new Container();
        containerBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // The root table offset is stored at the buffer's current position
        container.bb_pos = containerBuffer.getInt(containerBuffer.position()) + containerBuffer.position();
        container.bb = containerBuffer;
        return container;
    }

    public final Group getGroup(int j) {
        return getGroup(new Group(), j);
    }
    // Fills the given Group through its __assign. Each element is a 4-byte offset, so j = 2 reads
    // 8 bytes past __vector(o). Keep j below getGroupCount(), as no check is made here.
    public final Group getGroup(Group group, int j) {
        int o = __offset(6);
        if (o != 0) {
            int x = __vector(o) + j * 4;
            x = __indirect(x);
            group.__assign(x, bb);
            return group;
        } else {
            return null;
        }
    }
    public final int getGroupCount() {
        int o = __offset(6);
        return o != 0 ? __vector_len(o) : 0;
    }

    // Allocates a new Tag on each call, unlike getGroup and getRecord, which also have reusing
    // forms.
    public final Tag getSection(int j) {
        Tag obj = new Tag();
        int o = __offset(8);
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
    public final int getSectionCount() {
        int o = __offset(8);
        return o != 0 ? __vector_len(o) : 0;
    }

    public final Catalog getRecord(int j) {
        return getRecord(new Catalog(), j);
    }
    public final Catalog getRecord(Catalog record, int j) {
        int o = __offset(10);
        if (o != 0) {
            int x = __vector(o) + j * 4;
            x = __indirect(x);
            record.__assign(x, bb);
            return record;
        } else {
            return null;
        }
    }
    public final int getRecordCount() {
        int o = __offset(10);
        return o != 0 ? __vector_len(o) : 0;
    }

    // Offers only the reusing form, so callers must supply a Counter.
    public final Counter getCounter(Counter counter, int j) {
        int o = __offset(12);
        if (o != 0) {
            int x = __vector(o) + j * 4;
            x = __indirect(x);
            counter.bb_pos = x;
            counter.bb = bb;
            return counter;
        } else {
            return null;
        }
    }
    public final int getCounterCount() {
        int o = __offset(12);
        return o != 0 ? __vector_len(o) : 0;
    }

    public final int getSize() {
        final int o = __offset(14);
        return o != 0 ? bb.getInt(o + bb_pos) : -1;
    }
    // Defaults to true: an absent locked flag reads as locked, whereas isLive, isSealed and
    // isReady all read false when absent.
    public final boolean isLocked() {
        final int o = __offset(16);
        return o == 0 || 0 != bb.get(o + bb_pos);
    }
    public final boolean isSealed() {
        final int o = __offset(18);
        return o != 0 && 0 != bb.get(o + bb_pos);
    }

    public final Link getServerSideProperty(int j) {
        Link link = new Link();
        int o = __offset(20);
        if (o != 0) {
            int x = __vector(o) + j * 4;
            x = __indirect(x);
            link.bb_pos = x;
            link.bb = bb;
            return link;
        } else {
            return null;
        }
    }
    public final int getServerSidePropertyCount() {
        int o = __offset(20);
        return o != 0 ? __vector_len(o) : 0;
    }

    public final boolean isReady() {
        final int o = __offset(22);
        return o != 0 && 0 != bb.get(o + bb_pos);
    }
}
