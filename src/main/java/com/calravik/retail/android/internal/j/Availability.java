package com.calravik.retail.android.internal.j;

/**
 * Indicates whether a component is available for use.
 */
public interface Availability
{
    /**
     * @return true if the method is available
     */
    boolean isAvailable();
}
