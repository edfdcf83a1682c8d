/*
 * Unchecked wrapper that the JSON encoder and response parser throw around a JSONException.
 */
package com.calravik.retail.android.internal.exceptions;

public class MarshallerException extends RuntimeException {
  public MarshallerException() {
    super();
  }

  public MarshallerException(Throwable cause) {
    super(cause);
  }
}
