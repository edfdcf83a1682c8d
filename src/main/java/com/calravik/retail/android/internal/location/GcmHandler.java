/*
 * Keeps the device subscribed to a Firebase Cloud Messaging topic named after a token held in
 * Preferences, and handles two broadcast actions. The service action carries a pushed payload,
 * which is parsed into a Container and passed to the EventHandler set via setContainerHandler. The
 * refresh action triggers a resubscription. refreshTopic needs the app's gcm_defaultSenderId
 * string resource; without it nothing is subscribed.
 */
package com.calravik.retail.android.internal.location;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.google.firebase.messaging.FirebaseMessaging;
import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.ReceiverRegistry;
import com.calravik.retail.android.internal.catalog.Container;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.j.EventHandler;
import com.calravik.retail.android.internal.j.LocationEventListener;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.SomeOption;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public final class GcmHandler implements ReceiverRegistry, LocationEventListener {

    private final Context context;
    private Preferences settings;
    private EventHandler listener;

    public GcmHandler(Context context, Preferences settings) {
        this.context = context;
        this.settings = settings;
    }

    @Override
    public void refreshTopic(final String currentToken) {
        // The stored key is read once and plays two roles: it is the fallback when no token is
        // passed, and the old topic to leave when the token has changed.
        final Option<String> currentUpdateToken = settings.getPublicKey();

        try {
            String newToken = currentToken;
            // A null token with no stored key ends the refresh before anything is subscribed.
            if (currentToken == null) {
                if (currentUpdateToken.isNone()) {
                    return;
                }
                newToken = currentUpdateToken.get();
            }

            Option<String> senderId = getSenderId();


            // The sender id value itself is not used; its presence only confirms that messaging is
            // configured for the app.
            if(senderId.isNone()){
                return;
            }

            // Unsubscribing happens only when both values exist and differ. Example: stored key
            // "a" and new token "b" leave topic "a_androidv2" and join "b_androidv2". A failure
            // here is logged at debug level and does not stop the new subscription.
            if (!currentUpdateToken.isNone() && !currentUpdateToken.get().equals(newToken)) {
                try {
                    if (!currentUpdateToken.isNone()) {
                        final String topicName = topicName(currentUpdateToken.get());
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName);
                    }
                } catch (Exception e) {
                    PlotLog.logDebug(context, NoneOption.none(), "Gcm", "Failed to unsubscribe from topic: %s", e.getMessage());
                }
            }

            // The subscription is requested even when the token is unchanged. Nothing in this
            // method writes the token back to Preferences.
            final String topicName = topicName(newToken);
            try {
                { // subscribe to own topic name
                    FirebaseMessaging.getInstance().subscribeToTopic(topicName);
                }
            } catch (Exception e) {
                PlotLog.logDebug(context, NoneOption.none(), "Gcm", "Failed to subscribe to topic: %s", e.getMessage());
            }
        } catch (final Exception e) {
            PlotLog.logError(context, "Gcm", "Failed to complete gcm token refresh.", e);
        }
    }

    @Override
    public void setContainerHandler(EventHandler eventHandler) {
        listener = eventHandler;
    }

    private Option<String> getSenderId() {
        try{
            Resources res = context.getResources();
            // getIdentifier returns 0 when the resource is absent, and getString(0) then throws
            // Resources.NotFoundException, which is treated as not configured.
            String senderId = res.getString(res.getIdentifier("gcm_defaultSenderId", "string", context.getPackageName()));
            return new SomeOption<>(senderId);
        }catch(Resources.NotFoundException nfe){
            PlotLog.logDebug(context, NoneOption.none(), "Gcm", "No config file found for GCM. QuickSync disabled.");
            return NoneOption.none();
        }catch(Exception e){
            PlotLog.logError(context, "Gcm", "Unhandled exception in getting sender id for QuickSync. You might not have a config file for GCM. QuickSync disabled.", e);
            return NoneOption.none();
        }
    }

    private static String topicName(String tokenName) {
        return tokenName + "_androidv2";
    }

    /**
     * Only these two actions are routed to dispatch; the refresh action reuses refreshTopic(null)
     * to resubscribe with the stored token.
     */
    @Override
    public Collection<String> getActions() {
        return Arrays.asList(
                "plot.internal.gcm_refresh",
                "plot.internal.gcm_service"
        );
    }

    @Override
    public void dispatch(Intent intent, ReceiverCallback callback) {
        // The payload is a serializable "data" map, and only its "plot_v2" entry is parsed. When
        // MessageParser returns None, nothing reaches the listener. Actions other than these two
        // are ignored.
        if("plot.internal.gcm_service".equals(intent.getAction())){
            // Pass new content
            Map<String, String> data = (Map<String, String>) intent.getSerializableExtra("data");
            String receivedFromGcm = data.get("plot_v2");

            Option<Container> alarmContainer = MessageParser.parseMessages(context, receivedFromGcm);

            // Listener must have been set through setContainerHandler before a payload arrives,
            // otherwise this call has no target.
            if (!alarmContainer.isNone()) {
                listener.handle(alarmContainer.get(), callback);
            }
        } else if ("plot.internal.gcm_refresh".equals(intent.getAction())) {
            // Obtain new token
            refreshTopic(null);
        }
    }
}
