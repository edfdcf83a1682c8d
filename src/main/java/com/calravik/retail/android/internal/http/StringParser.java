/*
 * Reads a whole response stream into a UTF-8 string and is shared as one instance through
 * BodyParser.
 */
package com.calravik.retail.android.internal.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class StringParser implements BodyParser {
    public static final BodyParser<String> instance = new StringParser();

    private StringParser() {
    }

    @Override
    public Object parse(InputStream inputStream) throws IOException {
        if (inputStream != null) {
            ByteArrayOutputStream result = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int lengthRead;
            // Reads 1,024-byte chunks until read returns -1. Decoding waits until all bytes have
            // arrived, so a multi-byte character split across two chunks still decodes correctly.
            while ((lengthRead = inputStream.read(buffer)) >= 0) {
                result.write(buffer, 0, lengthRead);
            }

            String resultString = result.toString("UTF-8");
            inputStream.close();
            return resultString;
        } else {
            // A null stream gives an empty string instead of an exception.
            return "";
        }
    }
}
