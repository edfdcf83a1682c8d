/*
 * Adds a name to the shared trigger fields and parcels it after them. The Parcel constructor
 * therefore reads it last, right after super(in) has consumed the base fields.
 */
package com.calravik.retail.android;

import android.os.Parcel;

import java.util.Map;

/**
 * A matched region whose campaign shows nothing: the app's HandleGeotriggers receiver gets it and handles it.
 */
public class Geotrigger extends BaseTrigger {
    /**
     * Equality ignores the name, since BaseTrigger compares only the class and the match id.
     */
    private final String name;

    public Geotrigger(String id, String matchId, int internalId, String campaignId, String regionId, String name,
                      String data, double geofenceLatitude, double geofenceLongitude, int matchRange,
                      String regionType, String trigger, int dwellingMinutes, Map<String, String> triggerProperties,
                      Map<String, String> matchPayload) {
        super(id, matchId, internalId, campaignId, regionId, data, geofenceLatitude, geofenceLongitude, matchRange,
                regionType, trigger, dwellingMinutes, triggerProperties, matchPayload);
        this.name = name;
    }

    protected Geotrigger(Parcel in) {
        super(in);
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(name);
    }

    /**
     * Android unparcels through this public static CREATOR, which calls the Parcel constructor;
     * newArray only sizes the array and fills nothing.
     */
    public static final Creator<Geotrigger> CREATOR = new Creator<Geotrigger>() {
        @Override
        public Geotrigger createFromParcel(Parcel in) {
            return new Geotrigger(in);
        }

        @Override
        public Geotrigger[] newArray(int size) {
            return new Geotrigger[size];
        }
    };

    public String getName() {
        return name;
    }
}
