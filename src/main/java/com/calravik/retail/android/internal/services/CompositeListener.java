/*
 * Fans each debug, warning and error report out to every listener in the held collection, in
 * iteration order and with the arguments unchanged.
 */
package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;

public final class CompositeListener implements EventListener {
    /**
     * The collection is stored as passed, not copied, so later changes to it affect fan-out. A
     * null collection makes each call throw NullPointerException.
     */
    public Collection<EventListener> listeners;

    public CompositeListener(Collection<EventListener> listeners) {
        this.listeners = listeners;
    }

    @Override
    public void onDebug(String eventName, String message, Option<Throwable> error) {
        // An exception from one listener ends the loop, so later listeners miss that report.
        for (EventListener listener : listeners) {
            listener.onDebug(eventName, message, error);
        }
    }

    @Override
    public void onWarning(String eventName, String message, Option<Throwable> error) {
        for (EventListener listener : listeners) {
            listener.onWarning(eventName, message, error);
        }
    }

    @Override
    public void onError(String eventName, String message, Option<Throwable> error) {
        for (EventListener listener : listeners) {
            listener.onError(eventName, message, error);
        }
    }
}
