/*
 * Adds sent and opened times to a FilterableNotification and carries them through a Parcel. The
 * constructor derives the parent id from campaign and region. The parcel constructor restores the
 * two longs after the parent's own fields.
 */
package com.calravik.retail.android;

import android.os.Parcel;

import java.util.Map;

/**
 * A notification the SDK has shown, with when it was sent and opened (-1 while unopened).
 */
public class SentNotification extends FilterableNotification {
    private final long dateSent;
    private final long dateOpened;

    public SentNotification(String campaignId, String regionId, String matchId, String message, String data,
                            double geofenceLatitude, double geofenceLongitude, int matchRange, String handlerType,
                            String regionType, String trigger, int dwellingMinutes,
                            Map<String, String> triggerProperties, long dateSent, long dateOpened,
                            Map<String, String> matchPayload) {
        // The id is campaign and region joined by ";", so campaign "c1" and region "r7" give
        // "c1;r7". The trailing 0, 0 and the 0 after matchId are fixed values passed to the
        // parent, not taken from the arguments.
        super(campaignId + ";" + regionId, matchId, 0, campaignId, regionId, message, data, geofenceLatitude,
                geofenceLongitude, matchRange, handlerType, regionType, trigger, dwellingMinutes, triggerProperties,
                matchPayload, 0, 0);
        this.dateSent = dateSent;
        this.dateOpened = dateOpened;
    }

    protected SentNotification(Parcel in) {
        super(in);
        // Read order must match writeToParcel exactly: parent fields, then dateSent, then
        // dateOpened. Otherwise the dates come back exchanged.
        dateSent = in.readLong();
        dateOpened = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeLong(dateSent);
        out.writeLong(dateOpened);
    }

    /**
     * Android looks this field up by name to rebuild SentNotification objects from a Parcel, so
     * its name and modifiers must not change.
     */
    public static final Creator<SentNotification> CREATOR = new Creator<SentNotification>() {
        @Override
        public SentNotification createFromParcel(Parcel in) {
            return new SentNotification(in);
        }

        @Override
        public SentNotification[] newArray(int size) {
            return new SentNotification[size];
        }
    };

    public long getDateSent() {
        return dateSent;
    }
}
