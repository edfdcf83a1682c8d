/*
 * Immutable description of a campaign notification tied to a region: a geofence location, a beacon
 * identity or externally supplied trigger properties. It also holds the notification's schedule,
 * cooldowns, segmentation and presentation flags. Identity is derived as strings: buildKey joins
 * campaign and region id, and getUniqueId extends that with experiment and instance when both
 * exist, then caches the result. getRegionType infers the region kind from which fields are
 * filled. runtimeProperties is the only public field that can be reassigned and it starts empty;
 * it, the cached id, customProperties and triggerProperties take no part in equals or hashCode.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Preconditions;
import com.calravik.retail.android.internal.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("WeakerAccess, unused")
public final class RegionNotification {
    public final String campaignId;
    /**
     * Region id; it forms the second part of buildKey and getUniqueId and is the id passed to the
     * message template.
     */
    public final Option<String> idSalt;
    public final Option<GeoLocation> location;
    public final Option<Integer> majorId;
    public final Option<Integer> minorId;
    public final String message;
    public final List<Timespan> timespans;
    public final String data;
    public final String regionLabel;
    public final Option<Integer> matchRange;
    public final boolean triggerOnExit;
    /**
     * Any value above 0 makes NotificationStatus report the trigger as dwelling.
     */
    public final int dwellingMinutes;
    public final List<Cooldown> cooldownGroups;
    public final boolean landingPageNotification;
    public final boolean geotrigger;
    public final boolean isAppLinkNotification;
    public final boolean isContextualPage;
    public final List<String> segmentationIds;
    public final List<SegmentationProperty> segmentationProperties;
    public final Map<String, String> customProperties;
    public final Map<String, String> triggerProperties;
    /**
     * Compared and hashed here, but a NotificationStatus derived from this notification always
     * records 1 instead.
     */
    public final int matchRun;
    public final Option<String> experimentId;
    public final Option<Integer> instanceId;
    public final boolean isPolygon;
    /**
     * Public and reassignable; it starts as an empty HashMap that callers fill, and
     * NotificationStatus passes it to the message template.
     */
    public Map<String, String> runtimeProperties;
    /**
     * Null until getUniqueId first runs; the field references it draws on are final, so the stored
     * string does not need recomputing.
     */
    private String cachedId;

    public RegionNotification(String campaignId, Option<String> idSalt, Option<GeoLocation> location, Option<Integer> majorId,
                              Option<Integer> minorId, String message, List<Timespan> timespans, String data, String regionLabel,
                              Option<Integer> matchRange, boolean triggerOnExit, int dwellingMinutes, List<Cooldown> cooldownGroups,
                              boolean landingPageNotification, boolean geotrigger, boolean appLink, boolean contextualPage,
                              List<String> segmentationIds, List<SegmentationProperty> segmentationProperties, int matchRun,
                              Option<String> experimentId, Option<Integer> instanceId, Map<String, String> customProperties,
                              Map<String, String> triggerProperties, boolean isPolygon) {
        // Only location is checked here; idSalt, majorId, matchRange, experimentId and instanceId
        // are later dereferenced without null checks, so callers must pass Option values rather
        // than null for them.
        Preconditions.checkNotNull(location);

        this.campaignId = campaignId;
        this.idSalt = idSalt;
        this.location = location;
        this.majorId = majorId;
        this.minorId = minorId;
        this.message = message;
        this.timespans = timespans;
        this.data = data;
        this.regionLabel = regionLabel;
        this.matchRange = matchRange;
        this.triggerOnExit = triggerOnExit;
        this.dwellingMinutes = dwellingMinutes;
        this.cooldownGroups = cooldownGroups;
        this.landingPageNotification = landingPageNotification;
        this.geotrigger = geotrigger;
        this.isAppLinkNotification = appLink;
        this.isContextualPage = contextualPage;
        this.segmentationIds = segmentationIds;
        this.segmentationProperties = segmentationProperties;
        this.matchRun = matchRun;
        this.experimentId = experimentId;
        this.instanceId = instanceId;
        this.customProperties = customProperties;
        this.triggerProperties = triggerProperties;
        this.isPolygon = isPolygon;
        this.runtimeProperties = new HashMap<String, String>();
    }

    public final String buildKey() {
        // For example, campaign c1 with region id r9 gives "c1;r9"; an absent id is replaced by a
        // fixed placeholder, so the key always has two parts.
        return this.campaignId + ";" + this.idSalt.getOrDefault("00000000000000000000000000000000");
    }

    public final String getUniqueId() {
        // The first call computes the id; the concatenation never yields null, even with a null
        // campaignId, so later calls always return the cached string.
        if (cachedId == null) {
            // The long form needs both experiment and instance; with only one of them present the
            // id falls back to the two-part key.
            if (!experimentId.isNone() && !instanceId.isNone()) {
                // For example, campaign c1, region r9, experiment e2 and instance 7 give
                // "c1;r9;e2;7".
                cachedId = this.campaignId + ";" + this.idSalt.getOrDefault("00000000000000000000000000000000") + ";" + this.experimentId.get() + ";" + this.instanceId.get();
            } else {
                cachedId = buildKey();
            }
        }
        return cachedId;
    }

    public final RegionType getRegionType() {
        // Order decides overlaps: any trigger property makes the region EXTERNAL even if a major
        // id is present, and a major id alone makes it BEACON regardless of minorId or location.
        // triggerProperties must not be null, because isEmpty is called on it.
        if (!triggerProperties.isEmpty()) {
            return RegionType.EXTERNAL;
        } else if (majorId.isSome()) {
            return RegionType.BEACON;
        } else return RegionType.GEOFENCE;
    }

    @Override
    public final boolean equals(/*nullable*/ Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RegionNotification that = (RegionNotification) o;

        if (matchRun != that.matchRun) return false;
        if (triggerOnExit != that.triggerOnExit) return false;
        if (dwellingMinutes != that.dwellingMinutes) return false;
        if (landingPageNotification != that.landingPageNotification) return false;
        if (isAppLinkNotification != that.isAppLinkNotification) return false;
        if (geotrigger != that.geotrigger) return false;
        if (isContextualPage != that.isContextualPage) return false;
        if (campaignId != null ? !campaignId.equals(that.campaignId) : that.campaignId != null)
            return false;
        if (idSalt != null ? !idSalt.equals(that.idSalt) : that.idSalt != null) return false;
        if (matchRange != null ? !matchRange.equals(that.matchRange) : that.matchRange != null)
            return false;
        if (message != null ? !message.equals(that.message) : that.message != null) return false;
        // List.equals is order-sensitive, so timespans, cooldown groups and segmentation lists
        // must match element by element in the same order.
        if (timespans != null ? !timespans.equals(that.timespans) : that.timespans != null)
            return false;
        if (data != null ? !data.equals(that.data) : that.data != null) return false;
        if (regionLabel != null ? !regionLabel.equals(that.regionLabel) : that.regionLabel != null)
            return false;
        if (cooldownGroups != null ? !cooldownGroups.equals(that.cooldownGroups) : that.cooldownGroups != null)
            return false;
        if (segmentationIds != null ? !segmentationIds.equals(that.segmentationIds) : that.segmentationIds != null)
            return false;
        if (segmentationProperties != null ? !segmentationProperties.equals(that.segmentationProperties) : that.segmentationProperties != null)
            return false;
        if (location != null ? !location.equals(that.location) : that.location != null)
            return false;
        if (majorId != null ? !majorId.equals(that.majorId) : that.majorId != null) return false;
        if (minorId != null ? !minorId.equals(that.minorId) : that.minorId != null) return false;
        if (experimentId != null ? !experimentId.equals(that.experimentId) : that.experimentId != null)
            return false;
        if (isPolygon != that.isPolygon) return false;
        return instanceId != null ? instanceId.equals(that.instanceId) : that.instanceId == null;
    }

    @Override
    public final int hashCode() {
        int result = campaignId != null ? campaignId.hashCode() : 0;
        result = 31 * result + (idSalt != null ? idSalt.hashCode() : 0);
        result = 31 * result + matchRun;
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (timespans != null ? timespans.hashCode() : 0);
        result = 31 * result + (data != null ? data.hashCode() : 0);
        result = 31 * result + (regionLabel != null ? regionLabel.hashCode() : 0);
        // Unlike the other Option fields, matchRange is unwrapped with 0 as the default, so an
        // absent range and a range of 0 hash alike while equals still tells them apart; a null
        // matchRange throws NullPointerException here.
        result = 31 * result + matchRange.getOrDefault(0);
        result = 31 * result + (triggerOnExit ? 1 : 0);
        result = 31 * result + dwellingMinutes;
        result = 31 * result + (cooldownGroups != null ? cooldownGroups.hashCode() : 0);
        result = 31 * result + (landingPageNotification ? 1 : 0);
        result = 31 * result + (isAppLinkNotification ? 1 : 0);
        result = 31 * result + (geotrigger ? 1 : 0);
        result = 31 * result + (isContextualPage ? 1 : 0);
        result = 31 * result + (segmentationIds != null ? segmentationIds.hashCode() : 0);
        result = 31 * result + (segmentationProperties != null ? segmentationProperties.hashCode(): 0);
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (majorId != null ? majorId.hashCode() : 0);
        result = 31 * result + (minorId != null ? minorId.hashCode() : 0);
        result = 31 * result + (experimentId != null ? experimentId.hashCode() : 0);
        result = 31 * result + (instanceId != null ? instanceId.hashCode() : 0);
        result = 31 * result + (isPolygon ? 1 : 0);
        return result;
    }

    @Override
    public final String toString() {
        return "Notification{" +
                "id='" + getUniqueId() + "'" +
                ", location=" + StringUtils.optionToString(location) +
                ", majorId=" + StringUtils.optionToString(majorId) +
                ", minorId=" + StringUtils.optionToString(minorId) +
                ", message='" + message + '\'' +
                ", timespans=" + StringUtils.collectionToString(timespans) +
                ", data='" + data + '\'' +
                ", regionLabel='" + regionLabel + '\'' +
                ", matchRange='" + StringUtils.optionToString(matchRange) + '\'' +
                ", triggerOnExit='" + triggerOnExit + '\'' +
                ", dwellingMinutes='" + dwellingMinutes + '\'' +
                ", cooldownGroups='" + StringUtils.collectionToString(cooldownGroups) + '\'' +
                ", landingPageNotification='" + landingPageNotification + '\'' +
                ", geotrigger='" + geotrigger + '\'' +
                ", isAppLinkNotification='" + isAppLinkNotification + '\'' +
                ", isContextualPage ='" + isContextualPage + '\'' +
                ", segmentationIds='" + StringUtils.collectionToString(segmentationIds) + '\'' +
                ", segmentationProperties='" + StringUtils.collectionToString(segmentationProperties) + '\'' +
                ", triggerProperties='" + StringUtils.mapToString(triggerProperties) + '\'' +
                ", isPolygon='" + isPolygon + '\'' +
                '}';
    }
}
