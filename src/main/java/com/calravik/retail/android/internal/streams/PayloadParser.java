package com.calravik.retail.android.internal.streams;

import com.calravik.retail.android.internal.catalog.Container;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Helper class to parse payloads;
 */
public final class PayloadParser {

    /**
     * Read stream and parse as payload
     * @param stream stream containing payload
     * @return payload object
     * @throws IOException if read from stream fails
     */
    public static Container readStream(InputStream stream) throws IOException {
        // available() only sizes the initial buffer; the loop below still reads until end of
        // stream, so a low estimate just means the buffer grows.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(stream.available());

        byte[] buf = new byte[5*1024];
        while (true) {
            int n = stream.read(buf);
            // A read of 0 bytes keeps looping; only a negative count ends the stream.
            if (n < 0) {
                break;
            }
            out.write(buf, 0, n);
        }

        int length = out.size();
        // An empty stream is never handed to Container.parse; it raises IllegalStateException
        // instead.
        if (length > 0) {
            return Container.parseContainer(ByteBuffer.wrap(out.toByteArray()));
        }
        throw new IllegalStateException("stream is empty");
    }

    /**
     * Parse bytebuffer as payload
     * @param  buffer buffer containing payload
     * @return        payload object
     */
    public static Container parseBuffer(ByteBuffer buffer) {
        return Container.parseContainer(buffer);
    }
}
