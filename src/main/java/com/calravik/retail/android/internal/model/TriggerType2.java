/*
 * The kinds of event that can start processing, each with a short lowercase name.
 */
package com.calravik.retail.android.internal.model;

public enum TriggerType2 {
    TRIGGER_SLC("slc"),
    TRIGGER_GEOFENCE("geofence"),
    TRIGGER_BEACON("beacon"),
    TRIGGER_FOREGROUND("foreground"),
    TRIGGER_JOB("job"),
    TRIGGER_ACTION("action"),
    TRIGGER_PUSH("push"),
    TRIGGER_INIT("init"),
    TRIGGER_TRANSITION("transition"),
    TRIGGER_EXTERNAL_REGION("external");

    /**
     * This field differs from Enum.name(): TRIGGER_GEOFENCE.name is "geofence", while name()
     * returns "TRIGGER_GEOFENCE".
     */
    public final String name;

    TriggerType2(String name) {
        this.name = name;
    }
}
