/*
 * Keeps region state per RegionType: region ids, active, nearby, excluded and pending id sets, and
 * DatedKey zones. Ids are added singly or in bulk per type and removed without a type.
 * RegionNotification sets are saved, and matchRegions returns a set from given pois and a type.
 */
package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.model.DatedKey;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Set;

public interface RegionStore {
    Set<String> getRegionIds(RegionType regionType);

    Set<DatedKey> getZones(RegionType regionType);

    Set<String> getActiveIds(RegionType regionType);

    Set<String> getNearbyIds(RegionType regionType);

    void removeRegionIds(Set<String> ids);

    void saveRegions(Set<RegionNotification> regions);

    Set<RegionNotification> matchRegions(Collection<? extends RegionNotification> pois, RegionType regionType);

    Set<String> getExcludedIds(RegionType regionType);

    void addRegionIds(Set<String> ids, RegionType regionType);

    void addRegionId(String id, RegionType regionType);

    /**
     * Soonest dwelling expiry in epoch milliseconds, or empty if nothing dwells.
     */
    Option<Long> getNextExpiry();

    Set<String> getPendingIds(RegionType regionType);
}
