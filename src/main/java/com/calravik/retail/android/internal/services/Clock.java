/*
 * Supplies the time as a Date, a Calendar, local millis and elapsed millis.
 */
package com.calravik.retail.android.internal.services;

import java.util.Calendar;
import java.util.Date;

public interface Clock {
    Date getDate();
    Calendar getCalendar();
    long getLocalMillis();
    long getElapsedMillis();
}
