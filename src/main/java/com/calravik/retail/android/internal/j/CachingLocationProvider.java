/*
 * Shares one delegate location request among callers that arrive within a ten-second window.
 * request starts a new LocationBatch when none has been made yet or when the last one is older
 * than POLLING_INTERVAL, and otherwise reuses the current batch. A finished batch answers at once
 * with its stored result. An unfinished batch queues the listener until the delegate calls
 * onLocationResult, which answers everyone in the queue.
 */
package com.calravik.retail.android.internal.j;

import android.content.Context;

import com.calravik.retail.android.internal.services.Clock;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotLog;

import java.util.ArrayList;
import java.util.List;

public final class CachingLocationProvider implements LocationRequester
{
    /** Interval in milliseconds after which a new location request is performed. */
    private static final long POLLING_INTERVAL = 10000L;

    private final LocationRequester delegate;
    private final Preferences settings;
    private final Clock clock;
    private final Context context;

    private long lastRequestTime = 0;
    private LocationBatch cachedBatch;

    public CachingLocationProvider(Clock clock, LocationRequester delegate, Preferences settings, Context context)
    {
        this.clock = clock;
        this.delegate = delegate;
        this.settings = settings;
        this.context = context;
    }

    @Override
    public final void request(LocationListener listener, Option<PlotContext> plotContext)
    {
        // An unset service setting counts as enabled, so only an explicit false returns an empty
        // result.
        if (!settings.isServiceEnabled().getOrDefault(true))
        {
            PlotLog.logDebug(context, plotContext, "CachingLocationDao", "There was request for location but Plot is disabled.");
            listener.onLocationResult(NoneOption.none());
            return;
        }
        // Check if a new location should be requested for the batch
        long startTime = clock.getDate().getTime();
        // Math.abs makes a backward clock jump count like elapsed time. With a last request at
        // 50000, a new one at 61000 gives 11000 > 10000 and a new batch, while 58000 gives 8000
        // and reuses the batch.
        long timeSinceLastPoll = Math.abs(startTime - lastRequestTime);
        // A lastRequestTime of 0 means nothing has been requested yet, which also ensures
        // cachedBatch exists before it is read below.
        boolean requestNewLocationBatch = lastRequestTime == 0 || timeSinceLastPoll > POLLING_INTERVAL;
        if (requestNewLocationBatch)
        {
            cachedBatch = new LocationBatch();
            delegate.request(cachedBatch, plotContext);
            // If the delegate answers synchronously inside request, the batch is already complete
            // by the check below, and this listener is answered directly instead of queued.
            lastRequestTime = startTime;
        }
        if (cachedBatch.complete)
        {
            listener.onLocationResult(cachedBatch.result);
        }
        else
        {
            cachedBatch.pendingListeners.add(listener);
        }
    }

    /**
     * The batch is itself the listener given to the delegate, so a single delegate answer stores
     * the result, marks it complete and drains the waiting listeners.
     */
    static final class LocationBatch implements LocationListener
    {
        Option<GeoLocationWithAccuracy> result;
        boolean complete;
        List<LocationListener> pendingListeners = new ArrayList<>();

        @Override
        public final void onLocationResult(Option<GeoLocationWithAccuracy> location)
        {
            result = location;
            complete = true;
            for (LocationListener l : pendingListeners)
            {
                l.onLocationResult(location);
            }
            // Listeners that arrive after completion never reach this list, because request
            // answers them from result.
            pendingListeners.clear();
        }
    }
}
