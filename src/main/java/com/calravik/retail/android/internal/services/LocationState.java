package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;

/**
 * Tracks readiness, movement and mean speed from the latest location fixes.
 */
public interface LocationState {
    boolean isReady();
    boolean isMoving();
    double getMeanSpeed();
    void setLocation(GeoLocationWithAccuracy location);
}
