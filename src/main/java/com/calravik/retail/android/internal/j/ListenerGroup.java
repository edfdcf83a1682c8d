package com.calravik.retail.android.internal.j;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;

/**
 * Interface for receiving callbacks from triggers.
 */
public interface ListenerGroup
{
    /**
     * Called by a trigger on an enter event.
     * @param callback    The receiver callback
     * @param plotContext The context of the event, if any
     */
    void notifyEnter(ReceiverCallback callback, final Option<PlotContext> plotContext);

    /**
     * Called by a trigger on an exit event.
     * @param callback    The receiver callback
     * @param plotContext The context of the event, if any
     */
    void notifyExit(ReceiverCallback callback, final Option<PlotContext> plotContext);

    /**
     * Forwards each event to every listener, in the iteration order of the collection. An
     * exception thrown by one listener stops delivery to the listeners after it.
     */
    final class CompositeListener implements ListenerGroup
    {
        private final Collection<ListenerGroup> listeners;

        public CompositeListener(Collection<ListenerGroup> listeners)
        {
            // The collection is stored by reference, so later changes to it affect which listeners
            // are notified.
            this.listeners = listeners;
        }

        @Override
        public final void notifyEnter(ReceiverCallback callback, final Option<PlotContext> plotContext)
        {
            for (ListenerGroup l : listeners)
            {
                l.notifyEnter(callback, plotContext);
            }
        }

        @Override
        public final void notifyExit(ReceiverCallback callback, final Option<PlotContext> plotContext)
        {
            for (ListenerGroup l : listeners)
            {
                l.notifyExit(callback, plotContext);
            }
        }
    }
}
