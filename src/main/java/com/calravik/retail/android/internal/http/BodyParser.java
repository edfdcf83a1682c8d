/*
 * Turns a response stream into a typed value; stringParser is the shared text parser.
 */
package com.calravik.retail.android.internal.http;

import java.io.IOException;
import java.io.InputStream;

public interface BodyParser<T> {
    BodyParser<String> stringParser = StringParser.instance;

    T parse(InputStream inputStream) throws IOException;
}
