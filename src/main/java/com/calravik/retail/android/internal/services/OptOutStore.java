package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.util.Option;

/**
 * User opt-out flag and when it was set.
 */
public interface OptOutStore {
    Option<Boolean> isOptedOut();
    void setOptedOut(boolean optedOut);
    void setOptOutTime(long time);
    Option<Long> getOptOutTime();
}
