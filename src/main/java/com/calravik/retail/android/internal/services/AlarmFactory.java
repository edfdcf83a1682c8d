/*
 * Builds a PendingIntent from a type, an intent and flags.
 */
package com.calravik.retail.android.internal.services;

import android.app.PendingIntent;
import android.content.Intent;

public interface AlarmFactory {
    PendingIntent createPendingIntent(int type, Intent intent, int flags);
}
