package com.calravik.retail.android.internal.reporting;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.util.Option;

public interface DistanceCalculator {
    /**
     * Returns the distance value held by the calculator.
     */
    double getDistance();

    /**
     * Computes a distance from an optional location.
     */
    double computeDistance(Option<GeoLocationWithAccuracy> locationOption, ReceiverCallback receiverCallback);
}
