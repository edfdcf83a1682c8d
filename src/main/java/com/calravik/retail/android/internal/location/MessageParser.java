/*
 * Turns Base64 text holding gzip-compressed bytes into an Option of Container: it decodes the
 * Base64, inflates the gzip data, and parses the result with PayloadParser. Null input, bad
 * Base64, gzip I/O errors, payloads that are too short and parser exceptions all end as none
 * instead of an exception.
 */
package com.calravik.retail.android.internal.location;

import android.content.Context;
import android.util.Base64;

import com.calravik.retail.android.internal.catalog.Container;
import com.calravik.retail.android.internal.streams.PayloadParser;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Options;
import com.calravik.retail.android.internal.util.PlotLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

public final class MessageParser {

    /**
     * An IllegalArgumentException thrown by Base64.decode ends here. IOExceptions from reading the
     * gzip stream also end here, without being logged.
     */
    public static Option<Container> parseMessages(final Context context, String messages) {
        try {
            if (messages == null) {
                return NoneOption.none();
            } else {
                return parseResponse(context, decodeGzip(context, messages));
            }
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: the text is not Base64
            return NoneOption.none();
        }
    }

    /**
     * A null byte array, which decodeGzip returns for payloads that are too short, gives none. Any
     * exception from PayloadParser is logged and also gives none.
     */
    private static Option<Container> parseResponse(Context context, byte[] response) {
        try {
            if (response == null) {
                return NoneOption.none();
            } else {
                return Options.optionOf(PayloadParser.parseBuffer(ByteBuffer.wrap(response)));
            }
        } catch (Exception e) {
            PlotLog.logError(context, "MessageMarshaller", "Failed to parse response", e);
            return NoneOption.none();
        }
    }

    private static byte[] decodeGzip(Context context, String in) throws IOException {
        // Flag 0 is Base64.DEFAULT. Malformed input throws IllegalArgumentException, which
        // parseMessages catches.
        byte[] compressedData = Base64.decode(in, 0);
        // Decoded data of four bytes or fewer is not inflated and returns null. For example, text
        // that decodes to 3 bytes gives none without ever opening a GZIPInputStream.
        if (compressedData.length <= 4) {
            return null;
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressedData));
            try {
                byte[] buf = new byte[1024];
                int len;
                // Reads in 1024-byte chunks until read returns -1, so output of any size collects
                // in the byte stream.
                while ((len = gis.read(buf)) != -1) {
                    baos.write(buf, 0, len);
                }

                return baos.toByteArray();
            } finally {
                // A failure to close is only logged, so the bytes already inflated are still
                // returned.
                try {
                    gis.close();
                } catch (IOException e) {
                    PlotLog.logError(context, "MessageMarshaller", "Failed to close stream", e);
                }
            }
        }
    }

}
