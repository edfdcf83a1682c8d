package com.calravik.retail.android.internal.j;

import android.location.Location;

import com.calravik.retail.android.internal.services.Clock;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.SomeOption;

import java.util.Collection;

/**
 * Picks the most accurate location among those that are no older than the maximum age. 100 is the
 * accuracy that LocationCollector accepts as good enough.
 */
public final class LocationFilter
{
    private final Clock clock;
    /**
     * Always false, so the age check is always applied.
     */
    private final boolean disabled;
    final int sampleLimit;
    private final int maxAgeMillis;

    /**
     * Creates a new {@code LocationFilter} which filters locations older than
     * the specified maximum age.
     * @param clock the clock to use to filter locations by age
     * @param maxAgeMillis the maximum age of locations to allow
     */
    public LocationFilter(Clock clock, int maxAgeMillis)
    {
        this.clock = clock;
        this.disabled = false;
        this.sampleLimit = 100;
        this.maxAgeMillis = maxAgeMillis;
    }

    private boolean isStale(Location location, long currentTimeMillis)
    {
        if (disabled)
        {
            return false;
        }

        // abs() also rejects locations stamped too far in the future. With maxAgeMillis 60000, a
        // location 61 s old or 61 s ahead is stale.
        long ageMillis = Math.abs(location.getTime() - currentTimeMillis);

        // An age exactly equal to maxAgeMillis is still accepted.
        if (ageMillis > maxAgeMillis)
        {
            return true;
        }

        return false;
    }

    /**
     * Selects the best location result from a list of locations relative to another one.
     * @param currentBestOption Only locations as good or better will be returned.
     * @return best among locations, if any, else currentBestOption.
     */
    public final Option<GeoLocationWithAccuracy> selectBestRelativeTo(Collection<Location> locations, Option<GeoLocationWithAccuracy> currentBestOption)
    {
        // With no current best, every accuracy value qualifies.
        float currentBest = currentBestOption.isNone() ? Float.MAX_VALUE : currentBestOption.get().accuracy;
        Option<GeoLocationWithAccuracy> bestOption = selectMostAccurate(locations, currentBest);

        // If no new location is at least as good, the current best is kept.
        return bestOption.or(currentBestOption);
    }

    /**
     *
     * @param locations List of locations to select from
     * @param currentBest Locations with a worse accuracy are discarded
     * @return best among locations
     */
    public final Option<GeoLocationWithAccuracy> selectMostAccurate(Collection<Location> locations, float currentBest)
    {
        if (locations.isEmpty())
        {
            return NoneOption.none();
        }

        long currentTimeMillis = clock.getCalendar().getTimeInMillis();
        Location bestLocation = null;

        for (Location location : locations)
        {
            // Null entries are skipped.
            if (location != null)
            {
                if (isStale(location, currentTimeMillis))
                {
                    continue;
                }

                // Ties with currentBest are kept, so equal accuracy qualifies.
                if (location.getAccuracy() > currentBest)
                {
                    continue;
                }

                // Strictly better only, so the first of several equally accurate locations wins.
                if (bestLocation == null || bestLocation.getAccuracy() > location.getAccuracy())
                {
                    bestLocation = location;
                }
            }
        }

        if (bestLocation == null)
        {
            return NoneOption.none();
        }

        return new SomeOption<GeoLocationWithAccuracy>(new GeoLocationWithAccuracy(
                                                                        bestLocation.getLatitude(),
                                                                        bestLocation.getLongitude(),
                                                                        bestLocation.getAccuracy()));
    }
}
