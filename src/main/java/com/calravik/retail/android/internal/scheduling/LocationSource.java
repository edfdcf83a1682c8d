/*
 * A request first checks the tracker and the provider list, then builds a LocationCollector
 * session that holds the listener, the 10-second timeout and a cleanup runnable that unregisters
 * updates. The session is seeded with the best last-known fix before one Android listener is
 * registered with every enabled provider, so cached and live fixes meet in the same session.
 * onPermissionChanged turns the same checks, plus the tracker's visibility, into a three-level
 * permission.
 */
package com.calravik.retail.android.internal.scheduling;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.calravik.retail.android.internal.TaskQueue;
import com.calravik.retail.android.internal.j.LocationFilter;
import com.calravik.retail.android.internal.j.LocationListener;
import com.calravik.retail.android.internal.j.LocationPermission;
import com.calravik.retail.android.internal.j.LocationRequester;
import com.calravik.retail.android.internal.j.PermissionListener;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.services.Clock;
import com.calravik.retail.android.internal.util.ActivityTracker;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.ValueConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Location without Play services, from Android's LocationManager: a request starts with the providers' last
 * known locations and listens to the enabled providers until a location is accurate enough or the session times
 * out, then hands the best one to the listener.
 */
public final class LocationSource implements LocationRequester, PermissionListener {
    private static final String TAG = "LocationSource";
    /**
     * Session length in milliseconds, 10000 = 10 s, passed to each LocationCollector as its
     * timeout.
     */
    private static final int SESSION_TIMEOUT_MS = 10000;

    private final LocationManager locationManager;
    private final Context context;
    private final LocationFilter locationFilter;
    private final TaskQueue taskQueue;
    private final ActivityTracker permissions;
    /**
     * Gates only GPS: when false, only the network provider can be used, even if GPS is switched
     * on.
     */
    private final boolean useGps;
    /**
     * Requested update interval in seconds; it is converted to milliseconds when registering with
     * each provider.
     */
    private final int intervalSeconds;

    public LocationSource(LocationManager locationManager, Clock clock, Context context, LocationFilter locationFilter,
                          TaskQueue taskQueue, ActivityTracker permissions, boolean useGps, int intervalSeconds) {
        this.locationManager = locationManager;
        this.context = context;
        this.locationFilter = locationFilter;
        this.taskQueue = taskQueue;
        this.permissions = permissions;
        this.useGps = useGps;
        this.intervalSeconds = intervalSeconds;
    }

    /**
     * Builds a fresh list on each call, GPS before network; it is empty when GPS is excluded or
     * off and network is off, which both callers treat as no location.
     */
    private List<String> enabledProviders() {
        List<String> providers = new ArrayList<>();
        if (useGps && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        return providers;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void request(final LocationListener listener, final Option<PlotContext> plotContext) {
        final List<String> providers = enabledProviders();
        // Returns before anything is registered: the listener gets an empty Option at once, and no
        // session or update listener is created.
        if (!permissions.isInForeground() || providers.isEmpty()) {
            PlotLog.logDebug(context, plotContext, TAG, "No location: permission missing or location services off");
            listener.onLocationResult(NoneOption.none());
            return;
        }
        // One-slot holder: the cleanup Runnable must be built before the Android listener exists,
        // and an anonymous class can only capture an effectively final local, so it reads the
        // listener out of the array when it runs.
        final android.location.LocationListener[] updates = new android.location.LocationListener[1];
        final LocationListener.LocationCollector session = new LocationListener.LocationCollector(locationFilter, taskQueue,
                listener, new Runnable() {
                    @Override
                    public void run() {
                        // One listener serves every provider, so this single call unregisters all
                        // of them.
                        locationManager.removeUpdates(updates[0]);
                    }
                }, SESSION_TIMEOUT_MS);
        updates[0] = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Each live fix goes to the session as a one-element list, the same shape as the
                // last-known batch.
                session.onLocations(Collections.singletonList(location));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Collects one entry per enabled provider; Android's getLastKnownLocation returns null for
        // a provider with no cached fix, so entries can be null.
        List<Location> lastKnown = new ArrayList<>();
        for (String provider : providers) {
            lastKnown.add(locationManager.getLastKnownLocation(provider));
        }
        // Seeds the session with the best cached fix, weighed against whatever the session already
        // holds, before any live update can arrive.
        session.currentResult = locationFilter.selectBestRelativeTo(lastKnown, session.currentResult);
        for (String provider : providers) {
            // intervalSeconds * 1000L is computed as a long, e.g. 30 s becomes 30000 ms; a minimum
            // distance of 0 asks for fixes whether or not the device moved, and the main looper
            // makes the callbacks run on the main thread.
            locationManager.requestLocationUpdates(provider, intervalSeconds * 1000L, 0, updates[0], Looper.getMainLooper());
        }
    }

    @Override
    public void onPermissionChanged(ValueConsumer<LocationPermission> onResult) {
        // Checks in order: tracker not in foreground or no provider gives DISABLED, not visible
        // gives WHEN_IN_USE, otherwise ALWAYS; for example, in foreground with only network on but
        // not visible yields WHEN_IN_USE.
        if (!permissions.isInForeground() || enabledProviders().isEmpty()) {
            onResult.accept(LocationPermission.DISABLED);
        } else if (!permissions.isVisible()) {
            onResult.accept(LocationPermission.WHEN_IN_USE);
        } else {
            onResult.accept(LocationPermission.ALWAYS);
        }
    }
}
