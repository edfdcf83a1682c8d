/*
 * Declares a matcher contract: reset, requestUpdate for a located fix with a callback and optional
 * PlotContext, and fetchMatches, which returns RegionNotifications for a new location plus a
 * collection of added location strings.
 */
package com.calravik.retail.android.internal.geofence;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;

public interface MatchFetcher {

    void reset();

    void requestUpdate(GeoLocationWithAccuracy loc,
                       ReceiverCallback callback,
                       Option<PlotContext> plotContext);

    Collection<RegionNotification> fetchMatches(GeoLocationWithAccuracy newLocation,
                                                Collection<String> addedLocations,
                                                ReceiverCallback callback);
}
