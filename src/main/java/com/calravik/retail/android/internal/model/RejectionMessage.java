package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.DateFormats;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * User-facing texts that explain why a notification was not delivered or why a feature is
 * unavailable. IN_COOLDOWN_PERIOD and DWELL_SCHEDULED contain a %s placeholder that formatMessage
 * fills with a formatted date. When the region is a beacon, messageFor swaps the four geofence
 * enter and exit texts for their beacon counterparts. Each constant holds its own date formatter,
 * created when the enum is initialized.
 */
public enum RejectionMessage {
    ENTER_NOT_IN_GEOFENCE("Geofence not entered."),
    EXIT_NOT_IN_GEOFENCE("Did not enter geofence so could not exit."),
    EXIT_STILL_IN_GEOFENCE("Still in geofence, not exited yet."),
    ENTER_STILL_IN_GEOFENCE("Notification already received, leave geofence before you can receive it again."),

    ENTER_NOT_IN_BEACON("Beacon not detected."),
    EXIT_NOT_IN_BEACON("Beacon not detected, so could not exit."),
    EXIT_STILL_IN_BEACON("Still in beacon range, not exited yet."),
    ENTER_STILL_IN_BEACON("Notification already received, leave beacon range before you can receive it again."),

    /**
     * The %s is filled only by formatMessage; messageFor returns this text with the placeholder
     * still in it.
     */
    IN_COOLDOWN_PERIOD("In cooldown period - Cooldown period ends at %s."),

    INACCURATE_LOCATION("Notification blocked because the current location accuracy of your device is too low in comparison with the Geofence size. Please check if your wifi is enabled."),
    DWELL_SCHEDULED("Dwell notification scheduled for %s."),
    NO_NOTIFICATION_PERMISSIONS("App has not been granted permission to send notifications - please adjust in Android settings."),

    REJECTED_NOTIFICATION_FILTER("Rejected by Notification filter."),

    SEGMENTATION_FILTERED("Device not in right segment."),
    OUTSIDE_OPENING_HOURS("Notification outside Opening hours/timespans."),
    BEFORE_START_DATE("Before start date."),
    AFTER_END_DATE("After end date."),
    NO_LOCATION_PERMISSION("App has not been granted permission to retrieve the location of the device - please adjust in Android settings."),
    NO_LOCATION_DETERMINED("Failed to obtain your current location. To make sure that it is possible to receive a location enable WIFI, enable location services and ensure an internet connection is available."),
    NOTIFICATIONS_NOT_LOADED_YET("No locations loaded yet. It might take a couple of hours before new campaigns are loaded on all devices."),
    PUBLIC_TOKEN_NOT_SET("No Public Token set. Ensure the plotconfig.json file is set up correctly."),

    DEBUG_MODE_OFF("This functionality requires debug mode on. Go to plotconfig.json and set \"debug\": true.");

    /**
     * The pattern gives hour, minute and second, then the abbreviated month, the day and the year.
     * Each constant gets its own formatter instance.
     */
    private SimpleDateFormat dateFormat = DateFormats.formatFor("HH:mm:ss MMM d yyyy");
    public String message;

    RejectionMessage(String message) {
        this.message = message;
    }

    public final String formatMessage(Date date){
        // For messages without %s, String.format ignores the extra argument and returns the text
        // unchanged. For DWELL_SCHEDULED, the result is the text with the formatted date in place
        // of %s.
        return String.format(message, dateFormat.format(date));
    }

    public final String messageFor(RegionType regionType){
        // Only BEACON triggers substitution. GEOFENCE, EXTERNAL and null all keep this constant's
        // own message.
        if(RegionType.BEACON.equals(regionType)){
            if(equals(ENTER_NOT_IN_GEOFENCE)){
                return ENTER_NOT_IN_BEACON.message;
            }else if(equals(EXIT_NOT_IN_GEOFENCE)){
                return EXIT_NOT_IN_BEACON.message;
            }else if(equals(EXIT_STILL_IN_GEOFENCE)){
                return EXIT_STILL_IN_BEACON.message;
            }else if(equals(ENTER_STILL_IN_GEOFENCE)){
                return ENTER_STILL_IN_BEACON.message;
            }
        }

        // All other constants, including the beacon ones themselves, return their own text.
        return message;
    }
}
