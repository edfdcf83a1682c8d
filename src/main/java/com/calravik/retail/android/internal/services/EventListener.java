/*
 * Receives debug, warning and error reports, each with an event name, a message and an optional
 * throwable.
 */
package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.util.Option;

public interface EventListener {
    void onDebug(String eventName, String message, Option<Throwable> error);
    void onWarning(String eventName, String message, Option<Throwable> error);
    void onError(String eventName, String message, Option<Throwable> error);
}
