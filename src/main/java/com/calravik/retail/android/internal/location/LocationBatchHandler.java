/*
 * Receives one batch of beacon changes as two collections, beacons that left and beacons that
 * arrived, together with a ReceiverCallback.
 */
package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.model.IBeacon;

import java.util.Collection;

public interface LocationBatchHandler {
    void handle(Collection<IBeacon> left, Collection<IBeacon> arrived, ReceiverCallback callback);
}
