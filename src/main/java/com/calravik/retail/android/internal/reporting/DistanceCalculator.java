package com.calravik.retail.android.internal.reporting;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.util.Option;

public interface DistanceCalculator {
    /**
     * Returns the longest delay, in seconds.
     */
    double getMaxDelay();

    /**
     * Computes the delay in seconds before the next location request from an optional location.
     */
    double computeDelay(Option<GeoLocationWithAccuracy> locationOption, ReceiverCallback receiverCallback);
}
