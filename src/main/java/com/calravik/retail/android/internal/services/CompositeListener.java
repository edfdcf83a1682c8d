package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;

/**
 * Fans each event out to every listener in iteration order.
 */
public final class CompositeListener implements EventListener {
    public Collection<EventListener> listeners;

    /**
     * The collection is stored without copying, so later changes to it change who is notified.
     */
    public CompositeListener(Collection<EventListener> listeners) {
        this.listeners = listeners;
    }

    @Override
    public void onBegin(String id, String tag, Option<Throwable> error) {
        // An exception from one listener stops delivery to the listeners after it.
        for (EventListener listener : listeners) {
            listener.onBegin(id, tag, error);
        }
    }

    @Override
    public void onEnd(String id, String tag, Option<Throwable> error) {
        for (EventListener listener : listeners) {
            listener.onEnd(id, tag, error);
        }
    }

    @Override
    public void onError(String id, String tag, Option<Throwable> error) {
        for (EventListener listener : listeners) {
            listener.onError(id, tag, error);
        }
    }
}
