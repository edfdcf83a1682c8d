/*
 * Adds two timestamps to a Geotrigger and carries them through a Parcel. The constructor builds
 * the parent's id from the campaign and region. The parcel constructor reads the two longs back
 * after the parent's fields, in the order writeToParcel wrote them.
 */
package com.calravik.retail.android;

import android.os.Parcel;

import java.util.Map;

/**
 * A geotrigger the SDK has sent to the app, with when it was sent and handled (-1 while unhandled).
 */
public class SentGeotrigger extends Geotrigger {
    private final long dateSent;
    private final long dateHandled;

    public SentGeotrigger(String campaignId, String regionId, String matchId, String name, String data,
                          double geofenceLatitude, double geofenceLongitude, int matchRange, String regionType,
                          String trigger, Map<String, String> triggerProperties, int dwellingMinutes, long dateSent,
                          long dateHandled, Map<String, String> matchPayload) {
        // The parent id joins campaign and region with a semicolon, so campaign "c1" and region
        // "r7" give "c1;r7". The same pair always yields the same id.
        super(campaignId + ";" + regionId, matchId, 0, campaignId, regionId, name, data, geofenceLatitude,
                geofenceLongitude, matchRange, regionType, trigger, dwellingMinutes, triggerProperties, matchPayload);
        this.dateSent = dateSent;
        this.dateHandled = dateHandled;
    }

    protected SentGeotrigger(Parcel in) {
        super(in);
        // These reads must mirror writeToParcel: parent fields first, then dateSent, then
        // dateHandled. Swapping the two reads would silently exchange the dates.
        dateSent = in.readLong();
        dateHandled = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeLong(dateSent);
        out.writeLong(dateHandled);
    }

    /**
     * Android finds this field by name when it rebuilds the object from a Parcel, so it must stay
     * public, static and named CREATOR.
     */
    public static final Creator<SentGeotrigger> CREATOR = new Creator<SentGeotrigger>() {
        @Override
        public SentGeotrigger createFromParcel(Parcel in) {
            return new SentGeotrigger(in);
        }

        @Override
        public SentGeotrigger[] newArray(int size) {
            return new SentGeotrigger[size];
        }
    };

    public long getDateSent() {
        return dateSent;
    }
}
