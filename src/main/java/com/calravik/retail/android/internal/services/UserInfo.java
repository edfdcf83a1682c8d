package com.calravik.retail.android.internal.services;

/**
 * State of the current user.
 */
public interface UserInfo {
    boolean isEnabled();
    boolean isVerified();
    String getIdentifier();
}
