package com.calravik.retail.android.internal.http;

/**
 * Callback for a request whose response body is a string.
 */
public interface StringCallback extends ResponseCallback<String> {
}
