/*
 * Builds a receiver from an optional class through its public no-argument constructor and posts
 * its onReceive to the context's main looper, counting the call through the callback under the
 * given id. A null or empty class option does nothing, and failures in construction or in
 * onReceive are logged rather than thrown.
 */
package com.calravik.retail.android.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotLog;

public final class BroadcastDispatcher {
    public static void dispatch(
            final String id,
            final ReceiverCallback callback,
            final Intent intent,
            final Option<Class<?>> receiverClassOption,
            final Context context) {
        // Returning here means neither the callback nor the log is touched.
        if (receiverClassOption == null || receiverClassOption.isNone()) {
            return;
        }

        try {
            // This runs before increment, so a failed construction or cast is logged below with no
            // count taken.
            final BroadcastReceiver receiver = (BroadcastReceiver) receiverClassOption.get().getConstructor().newInstance();

            // onReceive runs later on the main thread, not inside this call.
            Handler handler = new Handler(context.getMainLooper());

            // increment runs on the calling thread before the post, so it always comes before
            // decrement.
            if (callback != null)
                callback.increment(id);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        receiver.onReceive(context, intent);

                        // decrement is skipped when onReceive throws, so a caller may see increment
                        // without a matching decrement.
                        if (callback != null) {
                            callback.decrement(id);
                        }
                    } catch (Exception err) {
                        PlotLog.logError(context, id, "Unhandled exception in BroadcastCallEntryPoint", err);
                    }
                }
            });
        } catch (Exception err) {
            PlotLog.logError(context, id, "Failed to construct BroadcastReceiver", err);
        }
    }
}
