/*
 * Immutable snapshot of location status: either a single name or a list of notification statuses.
 * It also holds the last location, the times of the last geofence, beacon and external checks, and
 * the last full and quick updates. Each timestamp is optional and passed through as given.
 */
package com.calravik.retail.android.internal.status;

import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.NotificationStatus;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.SomeOption;

import java.util.Date;
import java.util.List;

public final class LocationStatus {
    /**
     * The name constructor always fills this and leaves items empty, while the list constructor
     * always leaves this empty.
     */
    public final Option<String> name;
    public final Option<List<NotificationStatus>> items;
    public final Option<GeoLocationWithAccuracy> location;
    public final Option<Date> lastGeofenceCheck;

    public final Option<Date> lastBeaconCheck;

    public final Option<Date> lastExternalCheck;

    public final Option<Date> lastFullUpdate;

    public final Option<Date> lastQuickUpdate;

    /**
     * Wraps the name in a present option without checking it and sets items to empty.
     */
    public LocationStatus(String name,
                          Option<GeoLocationWithAccuracy> location,
                          Option<Date> lastGeofenceCheck,
                          Option<Date> lastBeaconCheck,
                          Option<Date> lastExternalCheck,
                          Option<Date> lastFullUpdate,
                          Option<Date> lastQuickUpdate) {
        super();
        this.name = new SomeOption<>(name);
        this.items = NoneOption.none();
        this.location = location;
        this.lastGeofenceCheck = lastGeofenceCheck;
        this.lastBeaconCheck = lastBeaconCheck;
        this.lastExternalCheck = lastExternalCheck;
        this.lastFullUpdate = lastFullUpdate;
        this.lastQuickUpdate = lastQuickUpdate;
    }

    /**
     * Used for the list form. Here name is always empty, and items may itself be empty.
     */
    public LocationStatus(Option<List<NotificationStatus>> items,
                          Option<GeoLocationWithAccuracy> location,
                          Option<Date> lastGeofenceCheck,
                          Option<Date> lastBeaconCheck,
                          Option<Date> lastExternalCheck,
                          Option<Date> lastFullUpdate,
                          Option<Date> lastQuickUpdate) {
        super();
        this.name = NoneOption.none();
        this.items = items;
        this.location = location;
        this.lastGeofenceCheck = lastGeofenceCheck;
        this.lastBeaconCheck = lastBeaconCheck;
        this.lastExternalCheck = lastExternalCheck;
        this.lastFullUpdate = lastFullUpdate;
        this.lastQuickUpdate = lastQuickUpdate;
    }
}
