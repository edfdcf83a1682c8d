/*
 * Contract for persisting notification state: saving, clearing and removing by region type,
 * expiry, last-update and last-seen timestamps, the latest location, rejection states, and the
 * active and enabled flags.
 */
package com.calravik.retail.android.internal.reporting;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.Rejection;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Storage for notification information and some related properties.
 */
public interface NotificationStorage {
    void clearType(RegionType type);

    void setExpiry(Date expiry);

    void fillNotifications(Collection<RegionNotification> inactiveGeofences,
                           List<FilterableNotification> filterableNotifications);

    void setLastUpdate(Date lastUpdate);

    void setLastSeen(RegionNotification regionNotification, Date lastSeen);

    /**
     * Enter, exit and dwell are separate flags, and the signature does not stop more than one of
     * them being true at once.
     */
    void saveNotification(RegionNotification region,
                          boolean isEnter,
                          boolean isExit,
                          boolean isDwell,
                          GeoLocationWithAccuracy triggeredAt,
                          RegionType regionType);

    void updateLocation(GeoLocationWithAccuracy location);

    void saveStates(List<Rejection> rejectionList, GeoLocationWithAccuracy allowedLocation);

    /**
     * The refreshTag set of strings is saved alongside the notifications of a single region type.
     */
    void saveNotificationsOfType(Set<RegionNotification> notifications, Set<String> refreshTag, RegionType regionType);

    void setActive(boolean authorized);

    void setEnabled(boolean enabled);

    void removeType(RegionType geofence);
}
