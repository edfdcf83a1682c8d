/*
 * Holds a response's status code, its body already parsed to T, and the header map returned by the
 * connection.
 */
package com.calravik.retail.android.internal.http;

import java.util.List;
import java.util.Map;

public class HttpResponse<T> {
  public final int statusCode;
  final T body;
  final Map<String, List<String>> headers;

  public HttpResponse(int statusCode, T body, Map<String, List<String>> headers) {
    this.statusCode = statusCode;
    this.body = body;
    this.headers = headers;
  }
}
