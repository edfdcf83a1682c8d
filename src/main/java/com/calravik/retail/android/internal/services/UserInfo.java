package com.calravik.retail.android.internal.services;

/**
 * State of the device's active network.
 */
public interface UserInfo {
    boolean isRoaming();
    boolean isMetered();
    String getConnectionType();
}
