/*
 * Routes location fetching to one of two fetchers, chosen again on every call from the awareness
 * preference. When that preference is absent, the primary geofence handler is used. Both fetchers
 * always receive change listeners, so notifications keep arriving after the preference changes.
 */
package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.j.ChangeCallback;
import com.calravik.retail.android.internal.j.LocationFetcher;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.util.Option;

import java.util.List;

public final class MonitoringRouter implements LocationFetcher {

    private final GeofenceIntentHandler primary;
    private final AwarenessGeofenceMonitor secondary;
    private final Preferences settings;

    public MonitoringRouter(GeofenceIntentHandler primary, AwarenessGeofenceMonitor secondary, Preferences settings) {
        this.primary = primary;
        this.secondary = secondary;
        this.settings = settings;
    }

    /**
     * Reads the preference on each call, so a change takes effect on the next fetch or removal
     * without rebuilding the router.
     */
    private boolean useSecondary() {
        return settings.isAwarenessEnabled().getOrDefault(Boolean.FALSE);
    }

    @Override
    public void fetchLocations(Option<GeoLocationWithAccuracy> currentLocation, Option<List<RegionNotification>> enteredRegions, Option<List<RegionNotification>> exitedRegions, ReceiverCallback receiver) {
        if (useSecondary()) {
            // Removes the receiver from the primary first, so that after a switch to the secondary
            // it no longer gets primary results.
            primary.removeListener(receiver);
            secondary.fetchLocations(currentLocation, enteredRegions, exitedRegions, receiver);
        } else {
            primary.fetchLocations(currentLocation, enteredRegions, exitedRegions, receiver);
        }
    }

    @Override
    public void removeListener(ReceiverCallback receiver) {
        // Removes the receiver only from the fetcher chosen by the current setting. If the setting
        // changed since the receiver was added, the receiver stays on the other fetcher.
        if (useSecondary()) {
            secondary.removeListener(receiver);
        } else {
            primary.removeListener(receiver);
        }
    }

    @Override
    public void addListener(ChangeCallback listener) {
        // Adds the listener to both fetchers whatever the setting, so it keeps getting changes
        // when routing switches.
        primary.addListener(listener);
        secondary.addListener(listener);
    }

}
