/*
 * Stand-in for Nearby Messages' MessagesClient: keeps the background subscriptions (PendingIntent and filter)
 * and reads the messages found or lost out of the intent such a subscription is sent with. Scanning for
 * beacons, and filling that intent, is the device's part, which this stand-in does not rebuild.
 */
package com.google.android.gms.nearby.messages;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MessagesClient extends GoogleApi<MessagesOptions> {
    static final Api<MessagesOptions> API = new Api<>("Nearby.MESSAGES_API", new Api.AbstractClientBuilder<Api.Client, MessagesOptions>() {
    }, new Api.ClientKey<Api.Client>());
    static final String EXTRA_FOUND = "com.google.android.gms.nearby.messages.FOUND";
    static final String EXTRA_LOST = "com.google.android.gms.nearby.messages.LOST";

    /** The background subscriptions of this process, by PendingIntent. */
    public static final Map<PendingIntent, SubscribeOptions> subscriptions = new LinkedHashMap<>();

    public MessagesClient(Context context, MessagesOptions options) {
        super(context, API, options, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    /**
     * The task is always already successful here. Nearby's task completes later and can fail.
     */
    public Task<Void> subscribe(PendingIntent pendingIntent, SubscribeOptions options) {
        synchronized (subscriptions) {
            subscriptions.put(pendingIntent, options);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribe(PendingIntent pendingIntent) {
        synchronized (subscriptions) {
            subscriptions.remove(pendingIntent);
        }
        return Tasks.forResult(null);
    }

    public void handleIntent(Intent intent, MessageListener listener) {
        for (Message message : Message.fromBytes((ArrayList<byte[]>) intent.getSerializableExtra(EXTRA_FOUND))) {
            listener.onFound(message);
        }
        for (Message message : Message.fromBytes((ArrayList<byte[]>) intent.getSerializableExtra(EXTRA_LOST))) {
            listener.onLost(message);
        }
    }
}
