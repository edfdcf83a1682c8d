/*
 * Reads the soonest expiry from the region store and passes the time left until it to tracking
 * control as an interval. It keeps no state of its own.
 */
package com.calravik.retail.android.internal.reporting;

import com.calravik.retail.android.internal.services.Clock;
import com.calravik.retail.android.internal.services.RegionStore;
import com.calravik.retail.android.internal.listener.Callback;
import com.calravik.retail.android.internal.j.TrackingControl;
import com.calravik.retail.android.internal.util.Option;

/**
 * Sets the tracking interval to the number of seconds remaining until the soonest dwelling expiry.
 */
public final class DelayScheduler implements Callback {
    private final Clock clock;
    private final TrackingControl trackingControl;
    private final RegionStore regionStore;

    public DelayScheduler(Clock clock, TrackingControl trackingControl, RegionStore regionStore) {
        this.clock = clock;
        this.trackingControl = trackingControl;
        this.regionStore = regionStore;
    }

    @Override
    public void execute() {
        Option<Long> nextExpiry = this.regionStore.getNextExpiry();

        // Without any stored expiry, the interval is left as it was.
        if(nextExpiry.isNone()){
            return;
        }

        long remainingTimeInMilliseconds = nextExpiry.get() - clock.getDate().getTime();
        // Rounds up to whole seconds: 2500 ms gives 3, and 1 ms gives 1. An expiry now or in the
        // past gives 0 or less and leaves the interval unchanged.
        long remainingTimeInSeconds = (long) Math.ceil(remainingTimeInMilliseconds/1000.0F);
        if(remainingTimeInSeconds > 0){
            trackingControl.setInterval(remainingTimeInSeconds);
        }
    }
}
