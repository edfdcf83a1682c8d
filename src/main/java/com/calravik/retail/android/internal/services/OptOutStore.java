package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.util.Option;

/**
 * Whether the service is enabled, and when location services were requested.
 */
public interface OptOutStore {
    Option<Boolean> isServiceEnabled();
    void setServiceEnabled(boolean enabled);
    void setLocationServicesRequestedTime(long time);
    Option<Long> getLocationServicesRequestedTime();
}
