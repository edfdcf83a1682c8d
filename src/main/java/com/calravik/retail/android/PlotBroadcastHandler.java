package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Internal, do not touch. Receives the SDK's intents (its alarms, work items, notification clicks and the
 * app's answers) and routes each action to the handler that registered it.
 */
public final class PlotBroadcastHandler extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // PlotManager.get builds the SDK's services on the first intent a process receives.
        PlotManager.get(context).dispatch(intent);
    }
}
