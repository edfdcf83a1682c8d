/*
 * Extends the shared trigger with the text, handler type, icon and accent color of the
 * notification to show, plus an optional Android Notification that the app may set. It parcels by
 * writing the base fields first and then its own five fields in a fixed order. CREATOR rebuilds it
 * through the Parcel constructor, which reads them in that same order.
 */
package com.calravik.retail.android;

import android.app.Notification;
import android.os.Parcel;

import com.calravik.retail.android.internal.util.NotificationFilter;
import com.calravik.retail.android.internal.util.TriggerFactory;

import java.util.Map;

/**
 * A notification about to be shown for a matched region. An app's FilterNotifications receiver gets these, may
 * replace the Android notification with its own, and returns the ones to show.
 */
public class FilterableNotification extends BaseTrigger {
    /** Builds notifications from matched regions. */
    public static final NotificationFilter FACTORY = new TriggerFactory();

    private final String message;
    private final String handlerType;
    private final int notificationSmallIcon;
    private final int notificationAccentColor;
    /**
     * This is the only mutable field. The constructor leaves it null, and only setNotification or
     * unparceling fills it. It plays no part in equals or hashCode, which go by match id alone.
     */
    private Notification notification;

    public FilterableNotification(String id, String matchId, int internalId, String campaignId, String regionId,
                                  String message, String data, double geofenceLatitude, double geofenceLongitude,
                                  int matchRange, String handlerType, String regionType, String trigger,
                                  int dwellingMinutes, Map<String, String> triggerProperties,
                                  Map<String, String> matchPayload, int notificationSmallIcon,
                                  int notificationAccentColor) {
        super(id, matchId, internalId, campaignId, regionId, data, geofenceLatitude, geofenceLongitude, matchRange,
                regionType, trigger, dwellingMinutes, triggerProperties, matchPayload);
        this.message = message;
        this.handlerType = handlerType;
        this.notificationSmallIcon = notificationSmallIcon;
        this.notificationAccentColor = notificationAccentColor;
    }

    protected FilterableNotification(Parcel in) {
        super(in);
        message = in.readString();
        handlerType = in.readString();
        notificationSmallIcon = in.readInt();
        notificationAccentColor = in.readInt();
        // Read last because writeToParcel writes it last; a null written by writeParcelable comes
        // back as null.
        notification = in.readParcelable(Notification.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(message);
        out.writeString(handlerType);
        out.writeInt(notificationSmallIcon);
        out.writeInt(notificationAccentColor);
        // Passes the caller's flags on to the Notification's own parceling.
        out.writeParcelable(notification, flags);
    }

    /**
     * Android looks up this static CREATOR field by name to unparcel the class, so it must stay
     * public, static and named CREATOR.
     */
    public static final Creator<FilterableNotification> CREATOR = new Creator<FilterableNotification>() {
        @Override
        public FilterableNotification createFromParcel(Parcel in) {
            return new FilterableNotification(in);
        }

        @Override
        public FilterableNotification[] newArray(int size) {
            return new FilterableNotification[size];
        }
    };

    public String getMessage() {
        return message;
    }

    /** "notification", "landingPage", "appLink" or "contextualPage". */
    public String getHandlerType() {
        return handlerType;
    }

    /** The app's own Android notification to show instead of the SDK's, or null. */
    public Notification getNotification() {
        return notification;
    }

    /**
     * Replaces the notification, including with null. A filter receiver can use this to swap in
     * its own notification before returning the object.
     */
    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    /** The small icon resource configured for the SDK's notifications, or 0. */
    public int getNotificationSmallIcon() {
        return notificationSmallIcon;
    }

    public int getNotificationAccentColor() {
        return notificationAccentColor;
    }
}
