/*
 * Mutable record of a region id, its parsed type and a time; unlike DatedKey, the constructor
 * takes milliseconds, and a null timestamp throws NullPointerException on unboxing.
 */
package com.calravik.retail.android.internal.model;

import java.util.Date;

public final class TimedRegion {
    public String regionId;
    public RegionType regionType;
    public Date timestamp;

    public TimedRegion(String regionId, String regionType, Long timestampMillis) {
        this.regionId = regionId;
        this.regionType = RegionType.fromString(regionType);
        this.timestamp = new Date(timestampMillis);
    }
}
