package com.calravik.retail.android;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

/**
 * Internal, do not touch. Hands the SDK's quick-sync pushes (data key plot_v2) and new messaging tokens to the
 * SDK's push handler.
 */
public final class PlotMessagingService extends FirebaseMessagingService {
    /**
     * Only pushes carrying plot_v2 are forwarded; all others are ignored.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message.getData().containsKey("plot_v2")) {
            // The data is copied into a HashMap so it can go into the Intent as a Serializable
            // extra.
            sendBroadcast(new Intent("plot.internal.gcm_service", null, this, PlotBroadcastHandler.class)
                    .putExtra("data", new HashMap<>(message.getData())));
        }
    }

    @Override
    public void onNewToken(String token) {
        sendBroadcast(new Intent("plot.internal.gcm_refresh", null, this, PlotBroadcastHandler.class));
    }
}
