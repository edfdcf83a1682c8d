/*
 * Holds a byte buffer and a position in it for subclasses.
 */
package com.calravik.retail.android.internal.buffers;

import java.nio.ByteBuffer;

public class Struct {
    protected ByteBuffer bb;
    protected int bb_pos;
}
