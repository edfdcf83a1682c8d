/*
 * The call GoogleThreadRunner runs against an ActivityRecognitionClient to request the given
 * transitions, delivered as broadcasts to PlotBroadcastHandler.
 */
package com.calravik.retail.android.internal.location;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.util.ValueTransformer;

final class TransitionRequestCall implements ValueTransformer<ActivityRecognitionClient, Task<Void>> {
    final ActivityDetectionHandler handler;
    final ActivityTransitionRequest request;

    TransitionRequestCall(ActivityDetectionHandler handler, ActivityTransitionRequest request) {
        this.handler = handler;
        this.request = request;
    }

    @Override
    public Task<Void> apply(ActivityRecognitionClient activityRecognitionClient) {
        // Fills in the handler's shared intent when it is absent, so a later handleJobTrigger
        // builds an equal PendingIntent to remove these updates.
        if(handler.intent == null) {
            handler.intent = new Intent(handler.context, PlotBroadcastHandler.class);
            handler.intent.setAction("INTENT_ACTIVITY_DETECTION");
        }
        return activityRecognitionClient.requestActivityTransitionUpdates(request,
                PendingIntent.getBroadcast(handler.context,
                0,
                handler.intent,
                PendingIntent.FLAG_UPDATE_CURRENT));

    }
}
