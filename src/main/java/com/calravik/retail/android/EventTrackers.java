package com.calravik.retail.android;

import android.content.Context;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.util.LockFactory;

/**
 * Tracks work that outlives the receiver call that started it, each piece held by a lock until it completes.
 */
final class EventTrackers {
    private final LockFactory lockFactory;

    private EventTrackers(LockFactory lockFactory) {
        this.lockFactory = lockFactory;
    }

    static EventTrackers forContext(Context context) {
        // Goes through PlotManager.get, which builds the SDK's services if they do not exist yet.
        return new EventTrackers(PlotManager.get(context).lockFactory);
    }

    ReceiverCallback createCallback(String name) {
        return lockFactory.newLock(name);
    }
}
