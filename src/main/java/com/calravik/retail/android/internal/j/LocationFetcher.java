package com.calravik.retail.android.internal.j;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.util.Option;

import java.util.List;

/**
 * Fetches locations and reports changes to the registered listeners.
 */
public interface LocationFetcher
{
    /** Stops a listener for tracking changes. */
    void removeListener(ReceiverCallback callback);

    /** Adds a listener for changes. */
    void addListener(ChangeCallback callback);

    /**
     * @param locations The location, if any
     * @param geofenceEvents Geofence regions, if any
     * @param beaconRegions Beacon regions, if any
     * @param callback   Callback
     */
    void fetchLocations(Option<GeoLocationWithAccuracy> locations, Option<List<RegionNotification>> geofenceEvents, Option<List<RegionNotification>> beaconRegions, ReceiverCallback callback);
}
