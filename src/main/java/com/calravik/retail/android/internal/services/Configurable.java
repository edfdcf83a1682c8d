package com.calravik.retail.android.internal.services;

/**
 * Battery level and charging state of the device.
 */
public interface Configurable {
    int getBatteryLevel();
    boolean isCharging();
}
