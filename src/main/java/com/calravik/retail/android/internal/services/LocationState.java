package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;

/**
 * Tracks readiness, movement and accuracy from the latest location fix.
 */
public interface LocationState {
    boolean isReady();
    boolean isMoving();
    double getAccuracy();
    void setLocation(GeoLocationWithAccuracy location);
}
