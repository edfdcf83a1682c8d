package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.util.Options;

/**
 * Hands an intent to the SDK's intent handler, as if PlotBroadcastHandler had received it.
 */
final class BroadcastDispatcher {
    private BroadcastDispatcher() {
    }

    static void dispatch(String id, Context context, Intent intent) {
        // The PlotBroadcastHandler class is passed as the receiver the intent is handled for.
        com.calravik.retail.android.internal.BroadcastDispatcher.dispatch(id, null, intent,
                Options.<Class<?>>optionOf(PlotBroadcastHandler.class), context);
    }
}
