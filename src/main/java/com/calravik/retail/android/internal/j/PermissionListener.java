package com.calravik.retail.android.internal.j;

import com.calravik.retail.android.internal.util.ValueConsumer;

/**
 * Delivers the location permission asynchronously through a consumer.
 */
public interface PermissionListener
{
    /**
     * Passes the location permission to the given consumer.
     */
    void onPermissionChanged(ValueConsumer<LocationPermission> onResult);
}
