/*
 * An immutable snapshot of device conditions: whether the connection is unmetered and its type,
 * charging state, trigger, battery level and roaming. Config carries it as its updateConditions.
 */
package com.calravik.retail.android.internal.config;

public final class Options {
    public final boolean unmeteredConnection;

    public final String connectionType;

    public final boolean charging;

    public final String trigger;

    /**
     * The constructor stores this value as given and applies no range check.
     */
    public final int batteryLevel;

    public final boolean roaming;

    public Options(boolean unmeteredConnection,
                   String connectionType,
                   boolean charging,
                   String trigger,
                   int batteryLevel,
                   boolean roaming) {
        this.unmeteredConnection = unmeteredConnection;
        this.connectionType = connectionType;
        this.charging = charging;
        this.trigger = trigger;
        this.batteryLevel = batteryLevel;
        this.roaming = roaming;
    }
}
