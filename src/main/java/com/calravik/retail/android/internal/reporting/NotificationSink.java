/*
 * Contract for delivering beacon observations (all region enters and newly seen beacons) together
 * with the current location, an optional PlotContext and the ReceiverCallback that tracks pending
 * work.
 */
package com.calravik.retail.android.internal.reporting;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.IBeacon;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;

public interface NotificationSink {
    void deliver(Collection<IBeacon> allRegionEnters, Collection<IBeacon> newSeenBeacons, ReceiverCallback receiverCallback, GeoLocationWithAccuracy location, Option<PlotContext> plotContextOption);
}
