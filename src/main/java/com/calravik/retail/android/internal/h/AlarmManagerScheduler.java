/*
 * Schedules and cancels wake-up alarms through the Android AlarmManager, turning delays in seconds
 * into trigger times on the injected clock's elapsed-millisecond timeline.
 */
package com.calravik.retail.android.internal.h;

import android.app.AlarmManager;
import android.app.PendingIntent;

import com.calravik.retail.android.internal.services.AlarmScheduler;
import com.calravik.retail.android.internal.services.Clock;

public final class AlarmManagerScheduler implements AlarmScheduler
{
    private final AlarmManager alarmManager;
    private final Clock clock;

    public AlarmManagerScheduler(AlarmManager alarmManager, Clock clock)
    {
        this.alarmManager = alarmManager;
        this.clock = clock;
    }

    @Override
    public final void cancel(PendingIntent pendingIntent)
    {
        alarmManager.cancel(pendingIntent);
    }

    @Override
    public final void schedule(long seconds, PendingIntent pendingIntent)
    {
        // The trigger time is the clock value plus the delay. For example, a delay of 30 s adds
        // 30000 to clock.getElapsedMillis().
        long nextExecutionSystemMillis = clock.getElapsedMillis() + seconds * 1000L;

        // ELAPSED_REALTIME_WAKEUP reads the trigger time on the elapsed-realtime clock and wakes
        // the device, so clock.getElapsedMillis() has to report that same timeline for the delay
        // to land correctly.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextExecutionSystemMillis, pendingIntent);
    }

    @Override
    public final void scheduleRepeating(long seconds, PendingIntent pendingIntent)
    {
        long nextExecutionSystemMillis = clock.getElapsedMillis() + 1000L * seconds;

        // The delay serves as both the first firing offset and the repeat interval: 60 s gives a
        // first alarm near now plus 60000 ms and repeats about every 60000 ms, with inexact timing
        // that the system may shift.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextExecutionSystemMillis, seconds * 1000L, pendingIntent);
    }
}
