/*
 * Defines lifecycle events (stop, start, reset, destroy and abort), each given a ReceiverCallback.
 * Start, reset and abort also receive an optional PlotContext. CompositeListener forwards each
 * event to every listener in its collection, in the collection's iteration order, with the same
 * arguments.
 */
package com.calravik.retail.android.internal.listener;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Preconditions;

import java.util.Collection;

public interface Listener {
   void onStop(ReceiverCallback callback);

   void onStart(ReceiverCallback callback, Option<PlotContext> plotContextOption);

   void onReset(ReceiverCallback callback, Option<PlotContext> plotContextOption);

   void onDestroy(ReceiverCallback callback);

   void onAbort(ReceiverCallback callback, Option<PlotContext> plotContextOption);
   

    /**
     * Each call runs the listeners one after another on the calling thread. An exception from one
     * listener stops the remaining ones from being called.
     */
    final class CompositeListener implements Listener {
      private final Collection<Listener> listeners;

      public CompositeListener(Collection<Listener> listeners) {
         // A null collection fails here rather than at the first event. The collection reference
         // is stored as given, so later changes to it change which listeners are notified.
         Preconditions.checkNotNull(listeners);
         this.listeners = listeners;
      }

      @Override
      public final void onStop(ReceiverCallback callback) {
         for (Listener listener : listeners) {
            listener.onStop(callback);
         }
      }

      @Override
      public final void onStart(ReceiverCallback callback, Option<PlotContext> plotContextOption) {
         for (Listener listener : listeners) {
            listener.onStart(callback, plotContextOption);
         }
      }

      @Override
      public final void onReset(ReceiverCallback callback, Option<PlotContext> plotContextOption) {
         for (Listener listener : listeners) {
            listener.onReset(callback, plotContextOption);
         }
      }

      @Override
      public final void onDestroy(ReceiverCallback callback) {
         for (Listener listener : listeners) {
            listener.onDestroy(callback);
         }
      }

      @Override
      public final void onAbort(ReceiverCallback callback, Option<PlotContext> plotContextOption) {
         for (Listener listener : listeners) {
            listener.onAbort(callback, plotContextOption);
         }
      }
   }
}
