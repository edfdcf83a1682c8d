/*
 * Region monitoring contract: startMonitoring takes a LocationBatchHandler, stopMonitoring takes a
 * ReceiverCallback, and monitorRegions takes the region ids with a callback and an optional
 * context.
 */
package com.calravik.retail.android.internal.j;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.location.LocationBatchHandler;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.UUID;

public interface RegionMonitor
{

    void startMonitoring(LocationBatchHandler callback);
    void stopMonitoring(ReceiverCallback receiverCallback);
    void monitorRegions(Collection<UUID> ids, ReceiverCallback callback, Option<PlotContext> contextOption);
}
