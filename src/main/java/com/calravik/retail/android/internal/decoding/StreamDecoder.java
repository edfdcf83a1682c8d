/*
 * Shared, stateless BodyParser that reads a response body with PayloadParser.readStream and
 * returns the resulting Table as an Object; any IOException from the read propagates to the
 * caller.
 */
package com.calravik.retail.android.internal.decoding;

import com.calravik.retail.android.internal.buffers.Table;
import com.calravik.retail.android.internal.http.BodyParser;
import com.calravik.retail.android.internal.streams.PayloadParser;

import java.io.IOException;
import java.io.InputStream;

public final class StreamDecoder implements BodyParser {
  public static final StreamDecoder INSTANCE = new StreamDecoder();

  private StreamDecoder() {
    // deliberately empty.
  }

  @Override
  public Object parse(InputStream body) throws IOException {
    Table table = PayloadParser.readStream(body);
    return table;
  }
}
