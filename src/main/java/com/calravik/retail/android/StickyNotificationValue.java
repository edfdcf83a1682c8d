/*
 * A two-value setting parsed from text, where anything other than "NEVER" in any letter case falls
 * back to WAITING_FOR_NETWORK.
 */
package com.calravik.retail.android;

public enum StickyNotificationValue {
    WAITING_FOR_NETWORK("WAITING_FOR_NETWORK"),
    NEVER("NEVER");

    private String value;

    StickyNotificationValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static StickyNotificationValue buildStickyNotification(String value) {
        // A null value throws NullPointerException here rather than taking the default.
        if (value.equalsIgnoreCase(NEVER.getValue())) {
            return NEVER;
        } else { //default
            return WAITING_FOR_NETWORK;
        }
    }
}
