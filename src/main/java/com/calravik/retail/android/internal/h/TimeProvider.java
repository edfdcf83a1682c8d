/*
 * Supplies the current time in several forms: monotonic time since boot, the current Date, a UTC
 * calendar, and wall-clock millis shifted to local time.
 */
package com.calravik.retail.android.internal.h;

import android.os.SystemClock;

import com.calravik.retail.android.internal.services.Clock;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class TimeProvider implements Clock {
    @Override
    public final long getElapsedMillis() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public final Date getDate() {
        return new Date();
    }

    @Override
    public final Calendar getCalendar() {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.setTime(new Date());

        return cal;
    }

    @Override
    public final long getLocalMillis() {
        final Date date = new Date();
        final TimeZone tz = TimeZone.getDefault();
        final int offset = tz.getOffset(date.getTime());

        // Adds the zone offset in force at this instant, daylight saving included: at UTC+2 the
        // result is 7,200,000 ms ahead of the epoch millis.
        return date.getTime() + offset;
    }
}
