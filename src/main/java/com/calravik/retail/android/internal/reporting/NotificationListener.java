/*
 * Listener contract with one callback for a region notification and another for a region type,
 * each delivered through its own method.
 */
package com.calravik.retail.android.internal.reporting;

import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.model.RegionType;

/**
 * Receives region notifications and region types.
 */
public interface NotificationListener {
    void onNotification(RegionNotification regionNotification);

    void onTriggerType(RegionType triggerType);
}
