/*
 * Snapshot of one notification's state for reporting or display. It is either built field by field
 * from stored values, or derived from a RegionNotification plus a measured distance and a reason.
 * The derived form fills the message template, picks a display name, rounds the distance, labels
 * the trigger, and copies the location or NaN when none exists. reason, distance and lastReceived
 * stay writable after construction, and equals and hashCode cover every field, so an instance's
 * hash changes when one of them is reassigned.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlaceholderFiller;
import com.calravik.retail.android.internal.util.StringUtils;

public final class NotificationStatus {
    public final String notificationId;
    public final String geofenceName;
    public final String message;
    public final String campaignId;
    public final String experimentId;
    public final String triggerType;
    public final int matchRun;
    public final Double latitude;
    public final Double longitude;
    public String reason;
    public final Option<String> regionId;
    public final Option<Integer> matchRange;
    public final RegionType regionType;
    public Integer distance;
    /**
     * Neither constructor sets this, so it stays null until a caller assigns it.
     */
    public String lastReceived;

    public NotificationStatus(String notificationId, String geofenceName, Integer distance, RegionType regionType,
                       String message, Option<String> regionId, String campaignId, String experimentId,
                       String triggerType, String reason, int matchRun, Option<Integer> matchRange, String displayLatitude, String displayLongitude) {
        this.notificationId = notificationId;
        this.geofenceName = geofenceName;
        this.distance = distance;
        this.regionType = regionType;
        this.message = message;
        this.regionId = regionId;
        this.campaignId = campaignId;
        this.experimentId = experimentId;
        this.triggerType = triggerType;
        this.reason = reason;
        this.matchRange = matchRange;
        this.matchRun = matchRun;
        // Double.valueOf throws NumberFormatException when either display string is not a number,
        // so both must hold parseable text.
        this.latitude = Double.valueOf(displayLatitude);
        this.longitude = Double.valueOf(displayLongitude);
    }

    public NotificationStatus(RegionNotification regionNotification, double distance, String reason) {
        // The template gets the region id, or an empty string when none exists, plus the label and
        // both property maps; the result is a fixed String, so later changes to runtimeProperties
        // do not reach this message.
        String fillMessage = PlaceholderFiller.fillTemplate(regionNotification.message, regionNotification.idSalt.getOrDefault(""),
                regionNotification.regionLabel, regionNotification.customProperties, regionNotification.runtimeProperties);

        // Uses the notification's unique id, which includes the experiment and instance when both
        // exist.
        this.notificationId = regionNotification.getUniqueId();

        // The display name falls back from label to raw message to unique id, taking the first
        // that is neither null nor empty.
        String tempGeofenceName = regionNotification.regionLabel;
        if (StringUtils.isNullOrEmpty(tempGeofenceName)) {
            tempGeofenceName = regionNotification.message;
        }

        if (StringUtils.isNullOrEmpty(tempGeofenceName)) {
            tempGeofenceName = regionNotification.getUniqueId();
        }

        // Names over 65 characters keep their first 65 and gain one ellipsis character, so a
        // 70-character label becomes 66 characters long.
        if (tempGeofenceName.length() > 65) {
            tempGeofenceName = tempGeofenceName.substring(0, 65) + "\u2026";
        }
        this.geofenceName = tempGeofenceName;

        // Math.round rounds halves upward before the int cast, so 12.5 becomes 13 and 12.49
        // becomes 12.
        this.distance = (int)Math.round(distance);
        this.regionType = regionNotification.getRegionType();
        this.message = fillMessage;
        this.regionId = regionNotification.idSalt;
        this.campaignId = regionNotification.campaignId;
        this.experimentId = regionNotification.experimentId.getOrDefault("");
        // Dwelling takes precedence: a region with dwellingMinutes above 0 is reported as dwelling
        // even when triggerOnExit is set; otherwise the flag picks exit or enter.
        this.triggerType = (regionNotification.dwellingMinutes > 0) ? "dwelling" : regionNotification.triggerOnExit ? "exit" : "enter";
        this.reason = reason;
        this.matchRange = regionNotification.matchRange;
        // A status derived this way always records match run 1, not the notification's own
        // matchRun.
        this.matchRun = 1;

        if(regionNotification.location.isSome()) {
            this.latitude = regionNotification.location.get().getLatitude();
            this.longitude = regionNotification.location.get().getLongitude();
        } else {
            // NaN marks a missing location; boxed NaN values still compare equal through
            // Double.equals, so two such statuses can be equal.
            this.latitude = Double.NaN;
            this.longitude = Double.NaN;
        }
    }

    @Override
    public final String toString() {
        return "NotificationStatus{" +
                "id='" + notificationId + '\'' +
                ", geofenceName='" + geofenceName + '\'' +
                ", distance=" + distance +
                ", regionType='" + regionType + '\'' +
                ", message='" + message + '\'' +
                ", regionId='" + regionId.getOrDefault("00000000000000000000000000000000") + '\'' +
                ", campaignId='" + campaignId + '\'' +
                ", experimentId='" + experimentId + '\'' +
                ", triggerType='" + triggerType + '\'' +
                ", lastReceived='" + lastReceived + '\'' +
                ", reason='" + reason + '\'' +
                ", matchRun=" + matchRun +
                ", matchRange=" + StringUtils.optionToString(matchRange) +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }

    @Override
    public final boolean equals(/*nullable*/ Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NotificationStatus that = (NotificationStatus) o;

        if (matchRun != that.matchRun) return false;
        // Every reference field is compared null-safely, so statuses built with null strings still
        // compare without throwing.
        if (notificationId != null ? !notificationId.equals(that.notificationId) : that.notificationId != null)
            return false;
        if (geofenceName != null ? !geofenceName.equals(that.geofenceName) : that.geofenceName != null)
            return false;
        if (distance != null ? !distance.equals(that.distance) : that.distance != null)
            return false;
        if (regionType != null ? !regionType.equals(that.regionType) : that.regionType != null)
            return false;
        if (message != null ? !message.equals(that.message) : that.message != null) return false;
        if (regionId != null ? !regionId.equals(that.regionId) : that.regionId != null)
            return false;
        if (campaignId != null ? !campaignId.equals(that.campaignId) : that.campaignId != null)
            return false;
        if (experimentId != null ? !experimentId.equals(that.experimentId) : that.experimentId != null)
            return false;
        if (triggerType != null ? !triggerType.equals(that.triggerType) : that.triggerType != null)
            return false;
        if (lastReceived != null ? !lastReceived.equals(that.lastReceived) : that.lastReceived != null)
            return false;
        if (matchRange != null ? !matchRange.equals(that.matchRange) : that.matchRange != null)
            return false;
        if (latitude != null ? !latitude.equals(that.latitude) : that.latitude != null)
            return false;
        if (longitude != null ? !longitude.equals(that.longitude) : that.longitude != null)
            return false;
        return reason != null ? reason.equals(that.reason) : that.reason == null;
    }

    @Override
    public final int hashCode() {
        // Combines the same fields that equals compares, with each null counted as 0, in the usual
        // 31-multiplier chain.
        int result = notificationId != null ? notificationId.hashCode() : 0;
        result = 31 * result + (geofenceName != null ? geofenceName.hashCode() : 0);
        result = 31 * result + (distance != null ? distance.hashCode() : 0);
        result = 31 * result + (regionType != null ? regionType.hashCode() : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (regionId != null ? regionId.hashCode() : 0);
        result = 31 * result + (campaignId != null ? campaignId.hashCode() : 0);
        result = 31 * result + (experimentId != null ? experimentId.hashCode() : 0);
        result = 31 * result + (triggerType != null ? triggerType.hashCode() : 0);
        result = 31 * result + (lastReceived != null ? lastReceived.hashCode() : 0);
        result = 31 * result + (reason != null ? reason.hashCode() : 0);
        result = 31 * result + (matchRange != null ? matchRange.hashCode() : 0);
        result = 31 * result + (latitude != null ? latitude.hashCode() : 0);
        result = 31 * result + (longitude != null ? longitude.hashCode() : 0);
        result = 31 * result + matchRun;
        return result;
    }
}
