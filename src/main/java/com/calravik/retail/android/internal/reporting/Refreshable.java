package com.calravik.retail.android.internal.reporting;

/**
 * Identifies an object which can be refreshed.
 */
public interface Refreshable {
    /**
     * Reloads the object's state.
     */
    void refresh();
}
