/*
 * Unchecked HTTP failure; the two-option constructor builds messages such as "timeout<Unknown>",
 * using "No message" when the message is absent.
 */
package com.calravik.retail.android.internal.exceptions;

import com.calravik.retail.android.internal.util.Option;

public class HttpException extends RuntimeException {
  public HttpException() {
    super();
  }

  public HttpException(Option<String> errorMessage, Option<String> errorCode) {
    this((errorMessage.isNone() ? "No message" : errorMessage.get()) + "<" + (errorCode.isNone() ? "Unknown" : errorCode.get()) + ">");
  }

  public HttpException(String message) {
    super(message);
  }
}
