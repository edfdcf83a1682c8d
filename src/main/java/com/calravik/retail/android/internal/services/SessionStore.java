/*
 * Holds an optional TimedRegion session, started from a RegionNotification and a date and ended by
 * RegionType.
 */
package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.TimedRegion;
import com.calravik.retail.android.internal.util.Option;

import java.util.Date;

public interface SessionStore {
    Option<TimedRegion> getSession();
    void startSession(RegionNotification region, Date now);
    void endSession(RegionType type);
}
