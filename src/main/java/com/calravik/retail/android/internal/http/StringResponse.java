/*
 * A response whose body has already been read as text; status, text and headers pass unchanged to
 * HttpResponse.
 */
package com.calravik.retail.android.internal.http;

import java.util.List;
import java.util.Map;

public final class StringResponse extends HttpResponse<String> {
    public StringResponse(int statusCode, String responseText,
                          Map<String, List<String>> headers) {
        super(statusCode, responseText, headers);
    }
}
