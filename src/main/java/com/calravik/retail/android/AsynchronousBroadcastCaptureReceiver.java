/*
 * Sends an intent and waits for a broadcast reply carrying the same request id, then passes the
 * reply's "value" extra to the callback. registerReceiverAndSendIntent must be called first. It
 * makes a fresh random id, tags the outgoing intent with it, registers for the reply action and
 * then dispatches. onReceive ignores replies with any other id, and unregisters itself after the
 * first match.
 */
package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calravik.retail.android.internal.util.PlotLog;

import java.util.UUID;

/**
 * Internal, do not touch.
 */
public class AsynchronousBroadcastCaptureReceiver extends BroadcastReceiver {

    private final Context context;
    private final String action;
    private final Intent intent;
    private final AsynchronousBroadcastCaptureReceiverCallback callback;

    private String requestId;

    public AsynchronousBroadcastCaptureReceiver(final Context context, final String action, final Intent intent,
                                                final AsynchronousBroadcastCaptureReceiverCallback callback) {
        this.context = context;
        this.action = action;
        this.intent = intent;
        this.callback = callback;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            final String requestIdFromResponse = intent.getStringExtra("requestId");

            // Replies for other requests, or with no id at all, are skipped, and the receiver
            // stays registered to wait for its own.
            if (!requestId.equals(requestIdFromResponse)) {
                return;
            }

            intent.setExtrasClassLoader(getClass().getClassLoader());

            // Unregistering before the callback runs means a second matching broadcast is not
            // handled again, even if the callback throws.
            context.unregisterReceiver(this);

            callback.handle(intent.getStringExtra("value"));
        } catch (final Exception e) {
            PlotLog.logError(context, "AsynchronousBroadcastCaptureReceiver", "Failed to handle message", e);
        }
    }

    public void registerReceiverAndSendIntent() {
        IntentFilter intentFilter = new IntentFilter(action);

        // A new id on each call means late replies to an earlier send no longer match.
        requestId = UUID.randomUUID().toString();
        intent.putExtra("requestId", requestId);

        context.registerReceiver(this, intentFilter);
        BroadcastDispatcher.dispatch("AsynchronousBroadcastCaptureReceiver", context, intent);
    }

    public interface AsynchronousBroadcastCaptureReceiverCallback {
        void handle(Object value);
    }
}
