package com.calravik.retail.android.internal.j;

/**
 * Receives update handlers and error messages.
 */
public interface LocationEventListener
{
    void onUpdate(EventHandler handler);

    void onError(String message);
}
