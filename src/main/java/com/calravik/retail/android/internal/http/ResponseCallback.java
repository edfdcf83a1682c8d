/*
 * Receives a request's result: onResponse with the response, or onFailure with an optional
 * response and an optional exception.
 */
package com.calravik.retail.android.internal.http;

import com.calravik.retail.android.internal.util.Option;

public interface ResponseCallback<T> {
  void onResponse(HttpResponse<T> response);

  void onFailure(Option<HttpResponse<T>> response, Option<Exception> exception);
}
