package com.calravik.retail.android.internal.j;

import com.calravik.retail.android.internal.ReceiverRegistry;
import com.calravik.retail.android.internal.database.DatabaseHelper;
import com.calravik.retail.android.internal.location.RegionEventHandler;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;

/**
 * Provides the classes and configuration parameters to initialize tracking.
 */
public interface TrackingServices
{
    /**
     * Creates the controller of a tracking session.
     * @param databaseSingleton The database to use
     * @return the controller of the session
     */
    TrackerController createSession(DatabaseHelper databaseSingleton);

    /**
     * @param databaseSingleton The database to use
     * @return the region handlers to register
     */
    Collection<ReceiverRegistry> getRegionHandlers(DatabaseHelper databaseSingleton);

    /**
     * @param databaseSingleton The database to use
     * @return the location fetcher
     */
    LocationFetcher createTracker(DatabaseHelper databaseSingleton);

    /**
     * Source of region events.
     */
    RegionEventHandler getLocationSource();

    LocationRequester getLocationProvider();
    /**
     * Reports the current location permission.
     */
    PermissionListener getPermissionListener();

    /**
     * Version of the Play services client, if it is used.
     */
    Option<Integer> getPlayServicesVersion();

    /**
     * Manages the service tracking
     */
    TrackingControl getTrackerController();

    /**
     * Region monitor, if available.
     */
    Option<RegionMonitor> getRegionMonitor();

    /**
     * Push message handler, if available.
     */
    Option<LocationEventListener> getPushHandler();
}
