/*
 * Creates broadcast PendingIntents from a context, passing the request code, intent and flags
 * straight through to PendingIntent.getBroadcast.
 */
package com.calravik.retail.android.internal.h;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.services.AlarmFactory;

public final class PendingIntentFactory implements AlarmFactory {
    private final Context context;

    public PendingIntentFactory(final Context context) {
        this.context = context;
    }

    @Override
    public final PendingIntent createPendingIntent(final int requestCode, final Intent intent, final int flags) {
        // The system returns an existing PendingIntent when the request code and an equal intent
        // match an earlier one, so callers vary the request code to get distinct ones.
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }
}
