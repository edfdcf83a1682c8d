package com.calravik.retail.android.internal.services;

/**
 * Retry count and on/off switch for a configurable component.
 */
public interface Configurable {
    int getRetryCount();
    boolean isEnabled();
}
