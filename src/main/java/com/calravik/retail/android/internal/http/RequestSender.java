/*
 * Contract for sending an HttpRequest, with results delivered to a typed ResponseCallback or to a
 * StringCallback.
 */
package com.calravik.retail.android.internal.http;

public interface RequestSender {
  <T> void sendWithCallback(HttpRequest request, ResponseCallback<T> callback, BodyParser<T> parser);

  void sendTask(HttpRequest request, StringCallback callback);
}
