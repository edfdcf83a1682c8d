/*
 * LocationListener is the callback for one location result, and LocationCollector gathers
 * candidate fixes for a single request and delivers one answer. Its constructor schedules
 * sessionListener on the task queue to fire after timeoutMs. onLocations keeps the most accurate
 * fresh fix through LocationFilter and finishes early once accuracy reaches sampleLimit. Whichever
 * path reaches finish cancels the timeout, and notifyListener takes the listener and
 * finishRunnable under a lock and clears them, so each is invoked at most once.
 */
package com.calravik.retail.android.internal.j;

import android.location.Location;

import com.calravik.retail.android.internal.TaskQueue;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.reporting.Clearable;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Preconditions;

import java.util.List;

/**
 * Receives the result of a location request.
 */
public interface LocationListener
{
    void onLocationResult(Option<GeoLocationWithAccuracy> location);

    final class LocationCollector
    {
        public final LocationFilter locationFilter;

        public LocationListener listener;
        private final TaskQueue locationSource;
        private Runnable finishRunnable;

        private final Clearable sessionListener = new Clearable()
        {
            @Override
            public final void clear()
            {
                finish();
            }
        };

        /**
         * Public fallback result, delivered only when onLocations has kept no fix; a caller can
         * set it before the session finishes.
         */
        public Option<GeoLocationWithAccuracy> currentResult = NoneOption.none();
        private final Object lock = new Object();
        private Option<GeoLocationWithAccuracy> lastResult = NoneOption.none();

        public LocationCollector(
                LocationFilter locationFilter,
                TaskQueue locationSource,
                LocationListener listener,
                Runnable finishRunnable,
                int timeoutMs)
        {
            Preconditions.checkNotNull(locationFilter);
            Preconditions.checkNotNull(listener);
            Preconditions.checkNotNull(finishRunnable);

            this.locationFilter = locationFilter;
            this.listener = listener;
            this.finishRunnable = finishRunnable;
            this.locationSource = locationSource;
            // Scheduling here means the session ends after timeoutMs even if onLocations is never
            // called.
            locationSource.scheduleDelayed(sessionListener, timeoutMs);
        }

        /**
         * Keeps the best location so far and finishes once it is accurate enough.
         * @param locations List of locations to determine the best from.
         */
        public final void onLocations(List<Location> locations)
        {
            // A null listener means the result was already delivered, so later batches are
            // dropped.
            if (listener == null)
            {
                return;
            }

            // lastResult is the baseline, so only a fresh fix at least as accurate replaces it.
            // Holding 80 m, a 120 m fix is dropped and a 40 m fix is kept.
            lastResult = locationFilter.selectBestRelativeTo(locations, lastResult);

            // sampleLimit is 100, so a fix of 100 m or better ends the session before the timeout.
            if (!lastResult.isNone() && lastResult.get().accuracy <= locationFilter.sampleLimit)
            {
                finish();
            }
        }

        /**
         * Stops waiting and delivers the best location found so far.
         */
        public final void finish()
        {
            if (listener == null)
            {
                return;
            }

            // Cancelling the pending timeout stops it from calling finish a second time after an
            // early finish.
            locationSource.cancel(sessionListener);
            notifyListener();
        }

        private void notifyListener()
        {
            LocationListener l = null;
            Runnable r = null;

            synchronized (lock)
            {
                // Get listener
                if (listener != null)
                {
                    l = listener;
                    listener = null;
                }

                if (finishRunnable != null)
                {
                    r = finishRunnable;
                    finishRunnable = null;
                }
            }

            if (l != null)
            {
                // The best collected fix wins, and currentResult is used only when lastResult is
                // empty.
                l.onLocationResult(lastResult.or(currentResult));
            }

            if (r != null)
            {
                // finishRunnable is taken and cleared under the lock, so it runs once.
                r.run();
            }
        }
    }
}
