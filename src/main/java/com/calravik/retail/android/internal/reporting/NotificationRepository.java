package com.calravik.retail.android.internal.reporting;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.util.Option;

import java.util.List;
import java.util.Set;

/**
 * Loads, filters and resets region notifications.
 */
public interface NotificationRepository {
    /**
     * The receiver callback is passed so that loading can keep holds while it runs.
     */
    void loadNotifications(List<RegionNotification> notifications, ReceiverCallback receiverCallback, Option<PlotContext> contextOption);

    /**
     * Filters notifications by region type.
     * @param regionNotifications Set of notifications to filter.
     * @param regionType RegionType to filter the input notifications by.
     * @return Resulting set of notifications.
     */
    Set<RegionNotification> filterByType(Set<RegionNotification> regionNotifications, RegionType regionType);

    /**
     * Resets the repository's state.
     */
    void reset();

    /**
     * Creates the callback that takes the loaded notifications for this receiver callback.
     */
    NotificationCallbackFactory.LoadCallback createLoadCallback(ReceiverCallback receiverCallback);
}
