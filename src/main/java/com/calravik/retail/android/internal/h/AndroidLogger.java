/*
 * Forwards each event level to Android's Logcat at the matching priority, tagging it "Plot/" plus
 * the event type and attaching the throwable when the option holds one.
 */
package com.calravik.retail.android.internal.h;

import android.util.Log;

import com.calravik.retail.android.internal.services.EventListener;
import com.calravik.retail.android.internal.util.Option;

public final class AndroidLogger implements EventListener {

    @Override
    public final void onDebug(final String type, final String message,
                        final Option<Throwable> e) {
        // An empty option becomes null, which Log accepts and then prints no stack trace; a type
        // of "Sync" logs under the tag "Plot/Sync".
        Log.d("Plot/" + type, message,
                e.getOrDefault(null));
    }

    @Override
    public final void onWarning(final String type, final String message,
                            final Option<Throwable> e) {
        Log.w("Plot/" + type, message,
                e.getOrDefault(null));
    }

    @Override
    public final void onError(final String type, final String message,
                              final Option<Throwable> e) {
        Log.e("Plot/" + type, message,
                e.getOrDefault(null));
    }
}
