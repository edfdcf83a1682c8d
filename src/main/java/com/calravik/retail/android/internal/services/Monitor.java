/*
 * Records ids with times and checks whether an id-time pair was recorded.
 */
package com.calravik.retail.android.internal.services;

import java.util.Date;

public interface Monitor {
    void reset();
    void record(String id, Date time);
    boolean wasRecorded(String id, Date time);
}
