/*
 * Schedules a PendingIntent once or repeating from a seconds value, and cancels one.
 */
package com.calravik.retail.android.internal.services;

import android.app.PendingIntent;

public interface AlarmScheduler {
    void scheduleRepeating(long seconds, PendingIntent pendingIntent);
    void schedule(long seconds, PendingIntent pendingAlarm);
    void cancel(PendingIntent pendingAlarm);
}
