/*
 * Holds the fields shared by notifications and geotriggers as immutable values and moves them
 * through an Android Parcel. The constructor replaces a null region id with an empty string and
 * null maps with empty HashMaps, so those three getters never return null. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them. Subclasses append their own fields
 * after these, so any new field must go at the same place in both methods. Equality and hash use
 * only the match id and the concrete class.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * What a notification and a geotrigger share: the match that produced it, its campaign and region, where the
 * region lies, how it was triggered, and the properties that came with the match.
 */
public abstract class BaseTrigger implements Parcelable {
    private final String id;
    private final String matchId;
    private final int internalId;
    private final String campaignId;
    private final String regionId;
    private final String data;
    private final double geofenceLatitude;
    private final double geofenceLongitude;
    private final int matchRange;
    private final String regionType;
    private final String trigger;
    private final int dwellingMinutes;
    /**
     * When non-null, both maps keep the caller's map object as given, so later changes by the
     * caller, or through the getters, show up here.
     */
    private final Map<String, String> triggerProperties;
    private final Map<String, String> matchPayload;

    protected BaseTrigger(String id, String matchId, int internalId, String campaignId, String regionId, String data,
                          double geofenceLatitude, double geofenceLongitude, int matchRange, String regionType,
                          String trigger, int dwellingMinutes, Map<String, String> triggerProperties,
                          Map<String, String> matchPayload) {
        this.id = id;
        this.matchId = matchId;
        this.internalId = internalId;
        this.campaignId = campaignId;
        // Because null becomes "", writeToParcel never writes a null region id, and callers can
        // compare it without a null check.
        this.regionId = regionId == null ? "" : regionId;
        this.data = data;
        this.geofenceLatitude = geofenceLatitude;
        this.geofenceLongitude = geofenceLongitude;
        this.matchRange = matchRange;
        this.regionType = regionType;
        this.trigger = trigger;
        this.dwellingMinutes = dwellingMinutes;
        this.triggerProperties = triggerProperties == null ? new HashMap<String, String>() : triggerProperties;
        this.matchPayload = matchPayload == null ? new HashMap<String, String>() : matchPayload;
    }

    @SuppressWarnings("unchecked")
    protected BaseTrigger(Parcel in) {
        // Java evaluates arguments left to right, so each read takes the next value in the order
        // writeToParcel produced. readHashMap returns a raw map, hence the unchecked suppression.
        this(in.readString(), in.readString(), in.readInt(), in.readString(), in.readString(), in.readString(),
                in.readDouble(), in.readDouble(), in.readInt(), in.readString(), in.readString(), in.readInt(),
                in.readHashMap(BaseTrigger.class.getClassLoader()), in.readHashMap(BaseTrigger.class.getClassLoader()));
    }

    /**
     * Subclasses call this first and then write their own fields, matching their Parcel
     * constructors, which call super(in) before reading.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(matchId);
        out.writeInt(internalId);
        out.writeString(campaignId);
        out.writeString(regionId);
        out.writeString(data);
        out.writeDouble(geofenceLatitude);
        out.writeDouble(geofenceLongitude);
        out.writeInt(matchRange);
        out.writeString(regionType);
        out.writeString(trigger);
        out.writeInt(dwellingMinutes);
        out.writeMap(triggerProperties);
        out.writeMap(matchPayload);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The campaign and region, as "campaignId;regionId". */
    public String getId() {
        return id;
    }

    /** Identifies this match; the same region matched again gets a new one. */
    public String getMatchId() {
        return matchId;
    }

    public int getInternalId() {
        return internalId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    /** The region's id, or "" when it has none. */
    public String getRegionId() {
        return regionId;
    }

    public String getData() {
        return data;
    }

    /** NaN when the region has no position (a beacon or an external region). */
    public double getGeofenceLatitude() {
        return geofenceLatitude;
    }

    public double getGeofenceLongitude() {
        return geofenceLongitude;
    }

    /** The region's radius in meters, or -1. */
    public int getMatchRange() {
        return matchRange;
    }

    /** "geofence", "beacon" or "external". */
    public String getRegionType() {
        return regionType;
    }

    /** "enter", "exit" or "dwell". */
    public String getTrigger() {
        return trigger;
    }

    public int getDwellingMinutes() {
        return dwellingMinutes;
    }

    public Map<String, String> getTriggerProperties() {
        return triggerProperties;
    }

    public Map<String, String> getMatchPayload() {
        return matchPayload;
    }

    @Override
    public boolean equals(Object o) {
        // Two triggers are equal only when they are the same concrete class with the same match
        // id. String.valueOf turns a null id into "null", so two triggers with null match ids
        // compare equal. A Geotrigger and a FilterableNotification sharing a match id are not
        // equal.
        return o != null && o.getClass() == getClass() && String.valueOf(matchId).equals(String.valueOf(((BaseTrigger) o).matchId));
    }

    @Override
    public int hashCode() {
        // Hashes the same String.valueOf form that equals compares, so equal triggers get equal
        // hashes.
        return String.valueOf(matchId).hashCode();
    }
}
