package com.calravik.retail.android.internal.reporting;

/**
 * Identifies a class with a name and which can be cleared of internal state.
 */
public interface TaggedClearable extends Clearable {
    /**
     * Name that identifies this clearable.
     */
    String getName();
}
