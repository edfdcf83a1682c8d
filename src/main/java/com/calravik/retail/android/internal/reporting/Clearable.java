package com.calravik.retail.android.internal.reporting;

/**
 * Identifies a class which can be cleared of some internal state.
 */
public interface Clearable {
    /**
     * Drops this object's internal state.
     */
    void clear();
}
