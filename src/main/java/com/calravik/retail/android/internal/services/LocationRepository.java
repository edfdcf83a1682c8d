/*
 * Queries RegionNotification lists near a GeoLocationWithAccuracy, limited to group names and
 * reporting through a LoadCallback, in three forms: with a count limit and a POI switch, filtered,
 * and ordered. It also fetches records by integer ids and marks a collection of ids with a POI
 * flag.
 */
package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.reporting.NotificationCallbackFactory.LoadCallback;

import java.util.Collection;
import java.util.List;

public interface LocationRepository {
    List<RegionNotification> queryLocations(
            GeoLocationWithAccuracy location,
            int limit,
            boolean withoutPoi,
            Collection<String> groups,
            LoadCallback callback);

    Collection<RegionNotification> getLocationsByIds(Collection<Integer> ids);

    List<RegionNotification> queryLocationsFiltered(
            GeoLocationWithAccuracy location,
            Collection<String> groups,
            LoadCallback callback);

    void markLocations(Collection<Integer> ids, boolean isPoi);

    List<RegionNotification> queryLocationsOrdered(
            GeoLocationWithAccuracy location,
            Collection<String> groups,
            LoadCallback callback);
}
