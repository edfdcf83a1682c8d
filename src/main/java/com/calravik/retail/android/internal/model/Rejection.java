/*
 * Pairs a region notification with the reason it was rejected. Both fields are public and can be
 * reassigned.
 */
package com.calravik.retail.android.internal.model;

public final class Rejection {
    public RegionNotification region;
    public RejectionMessage reason;

    public Rejection(RegionNotification region, RejectionMessage reason) {
        this.region = region;
        this.reason = reason;
    }
}
