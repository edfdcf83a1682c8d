/*
 * Reads fields of a binary table held in bb at bb_pos, whose first int is a signed distance back
 * to a vtable. The vtable's first short bounds its size, and its later shorts hold field offsets.
 * Callers set bb and bb_pos, find a field with __offset, then follow 32-bit relative offsets with
 * __indirect, __string or the vector helpers.
 */
package com.calravik.retail.android.internal.buffers;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

public class Table {
    private static final ThreadLocal<CharsetDecoder> decoderCache = new ThreadLocal<CharsetDecoder>() {
        @Override
        protected CharsetDecoder initialValue() {
            return Charset.forName("UTF-8").newDecoder();
        }
    };

    public static final ThreadLocal<Charset> utf8Charset = new ThreadLocal<Charset>() {
        @Override
        protected Charset initialValue() {
            return Charset.forName("UTF-8");
        }
    };

    private static final ThreadLocal<CharBuffer> charBufferCache = new ThreadLocal<CharBuffer>();
    public ByteBuffer bb;
    public int bb_pos;

    protected final int __offset(int fieldOffset) {
        // For example, bb_pos 100 holding 12 puts the vtable at 88.
        int vtable = this.bb_pos - this.bb.getInt(this.bb_pos);
        // An offset at or past the vtable size means the field is absent, so 0 is returned.
        if (fieldOffset < this.bb.getShort(vtable)) {
            return this.bb.getShort(fieldOffset + vtable);
        }
        return 0;
    }

    protected final int __indirect(int fieldOffset) {
        // Takes an absolute position, unlike the vector helpers, which add bb_pos.
        return fieldOffset + this.bb.getInt(fieldOffset);
    }

    protected final String __string(int offset) {
        CharsetDecoder decoder = decoderCache.get();
        decoder.reset();
        int strOffset = offset + this.bb.getInt(offset);
        // The duplicate leaves bb's position and limit untouched and gets its byte order set
        // explicitly. The string is a little-endian length followed by that many UTF-8 bytes.
        ByteBuffer strBuffer = this.bb.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int length = strBuffer.getInt(strOffset);
        ((Buffer) strBuffer).position(strOffset + 4);
        ((Buffer) strBuffer).limit(strOffset + 4 + length);
        int size = (int) (length * decoder.maxCharsPerByte());
        CharBuffer charBuffer = charBufferCache.get();
        // The per-thread buffer is replaced only when missing or too small, so it only grows.
        if ((charBuffer == null) || (charBuffer.capacity() < size)) {
            charBuffer = CharBuffer.allocate(size);
            charBufferCache.set(charBuffer);
        }
        ((Buffer) charBuffer).clear();
        try {
            CoderResult decoded = decoder.decode(strBuffer, charBuffer, true);

            // Malformed input or a full buffer throws, and the exception is rethrown as an Error.
            if (!decoded.isUnderflow()) {
                decoded.throwException();
            }
        } catch (CharacterCodingException e) {
            throw new Error(e);
        }
        return ((Buffer) charBuffer).flip().toString();
    }

    protected final int __vector_len(int fieldOffset) {
        int i = fieldOffset + this.bb_pos;
        i += this.bb.getInt(i);
        return this.bb.getInt(i);
    }

    protected final int __vector(int fieldOffset) {
        int i = fieldOffset + this.bb_pos;
        // Skips the 4-byte element count to reach the first element.
        return i + this.bb.getInt(i) + 4;
    }
}
