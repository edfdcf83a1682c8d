/*
 * Base class for geofence monitors. fetchLocations takes the current location and the lists of
 * regions to start and stop. It marks start regions for enter and exit events and stop regions for
 * exit only, then caps the list. It builds an inner and an outer circle around the location,
 * followed by one fence per region from the subclass factories. Existing fences are cleared, and
 * the new set is added only if that clear succeeds. The async work is bracketed by
 * callback.increment and decrement under one tag. The action given to the constructor both names
 * the broadcast PendingIntent that fences are registered with and filters the intents that
 * dispatch accepts.
 */
package com.calravik.retail.android.internal.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.ReceiverRegistry;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.j.ChangeCallback;
import com.calravik.retail.android.internal.j.LocationFetcher;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.util.ActivityTracker;
import com.calravik.retail.android.internal.util.GeoUtils;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.ValueConsumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public abstract class AbstractGeofenceMonitor<RegionType> implements ReceiverRegistry, LocationFetcher {
    private static final String TAG = "AbstractGeofenceMonitoringService";

    /**
     * These are bit flags combined with |, so a value of 3 requests both enter and exit events and
     * 2 requests exit only.
     */
    static final int FLAG_ENTER = 1;
    static final int FLAG_EXIT = 2;

    /**
     * This is the cap used when the max-geofences preference is unset.
     */
    private static final int ANDROID_MAX_REGIONS = 100;
    /**
     * This is the inner circle radius when no regions are supplied, which gives an outer circle of
     * 300000.
     */
    private static final int DEFAULT_INITIAL_RADIUS = 100000;
    private static final int MIN_INITIAL_RADIUS = 250;
    /**
     * The outer circle is the inner radius times this factor, but never below
     * MINIMUM_TECHNICAL_RANGE.
     */
    private static final int RANGE_FACTOR = 3;
    private static final int MINIMUM_TECHNICAL_RANGE = 2000;

    private final String action;
    private final Preferences settings;
    private final ActivityTracker activityTracker;

    protected ChangeCallback listener;
    final Context context;
    /**
     * This field is created lazily by getPendingIntent and reset to null by removeListener.
     */
    private PendingIntent pendingIntent;

    public AbstractGeofenceMonitor(Context context, Preferences settings, ActivityTracker activityTracker, String action) {
        this.context = context;
        this.settings = settings;
        this.activityTracker = activityTracker;
        this.action = action;
    }

    @Override
    public final void addListener(ChangeCallback listener) {
        // Only one listener is held, and a later call replaces the earlier one.
        this.listener = listener;
    }

    @Override
    public final void fetchLocations(Option<GeoLocationWithAccuracy> geoLocationWithAccuracyOption,
                                     Option<List<RegionNotification>> regionsServiceLocationStartRequestOption,
                                     Option<List<RegionNotification>> regionsServiceLocationStopRequestOption, final ReceiverCallback callback) {

        // Returning here happens before callback.increment, so a missing option leaves the
        // callback counts untouched.
        if (geoLocationWithAccuracyOption.isNone() || regionsServiceLocationStartRequestOption.isNone() || regionsServiceLocationStopRequestOption.isNone()) {
            return;
        }

        // Start regions come first and stop regions are appended below, so truncation to the cap
        // drops stop regions before start regions.
        final List<RegionNotification> regionNotifications = new ArrayList<>(regionsServiceLocationStartRequestOption.get());

        final HashMap<String, Integer> eventsPerRegion = new HashMap<>();
        for (RegionNotification regionNotification : regionsServiceLocationStartRequestOption.get()) {
            eventsPerRegion.put(regionNotification.getUniqueId(), FLAG_ENTER | FLAG_EXIT);
        }
        for (RegionNotification regionNotification : regionsServiceLocationStopRequestOption.get()) {
            // Stop entries are written after start entries, so an id that appears in both lists
            // ends up as exit only.
            eventsPerRegion.put(regionNotification.getUniqueId(), FLAG_EXIT);
        }
        regionNotifications.addAll(regionsServiceLocationStopRequestOption.get());

        int maxRegions = settings.getMaxGeofencesMonitored().getOrDefault(ANDROID_MAX_REGIONS);
        // Two slots are reserved for the circles that buildRegions adds. With the default of 100,
        // 98 regions are kept. A setting of 3 gives max(1, 2) = 2, so 4 fences are built in total.
        int remainingRegions = Math.max(maxRegions - 2, 2);
        List<RegionNotification> limitedRegions = regionNotifications.subList(0, Math.min(regionNotifications.size(), remainingRegions));

        final GeoLocation location = geoLocationWithAccuracyOption.get();

        // This returns before any fence work and before callback.increment whenever the activity
        // tracker reports that the app is not in the foreground.
        if (!activityTracker.isInForeground()) {
            PlotLog.logDebug(context, NoneOption.<PlotContext>none(), TAG,
                    "No permission granted for using location services. Not monitoring geofences.");
            return;
        }

        // buildRegions also writes the notification distance trigger to settings, so that value is
        // stored even if clearing or adding fails later.
        final List<RegionType> regions = buildRegions(location, limitedRegions, eventsPerRegion);

        // This increment is matched by exactly one decrement: in onAdded after an add, or in the
        // failure branch of the clear.
        callback.increment(TAG);

        final ValueConsumer<Task<Void>> onAdded = new ValueConsumer<Task<Void>>() {
            @Override
            public void accept(Task<Void> task) {
                callback.decrement(TAG);

                if (task.isSuccessful()) {
                    Object[] logArgs = {regions.size()};
                } else {
                    PlotLog.logWarning(context, TAG, "Failed to start monitoring for geofences: %s", task.getException());
                }
            }
        };

        // Fences are cleared before new ones are added, so fences from earlier calls are replaced
        // rather than accumulated.
        clearFences(new ValueConsumer<Task<Void>>() {
            @Override
            public void accept(Task<Void> task) {
                if (task.isSuccessful()) {
                    addFences(regions, onAdded);
                } else {
                    callback.decrement(TAG);
                    PlotLog.logWarning(context, TAG, "Failed to remove geofences: %s", task.getException());
                }
            }
        });
    }

    /**
     * This returns the inner circle, then the outer circle, then one fence per region that the
     * subclass accepts. For example, if the farthest region is 1200.7 m away, the inner radius is
     * 1200 and the outer is max(3600, 2000) = 3600. If the farthest region is 50 m away, the inner
     * radius is 250 and the outer is 2000.
     */
    private List<RegionType> buildRegions(GeoLocation location, List<RegionNotification> regions, HashMap<String, Integer> events) {
        List<RegionType> filteredRegions = new ArrayList<>();

        int initialRadius = regions.isEmpty() ? DEFAULT_INITIAL_RADIUS : findMaxDistance(location, regions);
        int minimumRadius = Math.max(MIN_INITIAL_RADIUS, initialRadius);
        // The radius stored here is the inner circle radius after the 250 floor has been applied.
        settings.setNotificationsDistanceTrigger(minimumRadius);

        int radius = Math.max(minimumRadius * RANGE_FACTOR, MINIMUM_TECHNICAL_RANGE);
        // The base passes false for the inner circle and true for the outer circle, and subclasses
        // decide what that flag means.
        filteredRegions.add(createRegion(location, minimumRadius, false));
        filteredRegions.add(createRegion(location, radius, true));

        for (RegionNotification region : regions) {
            // If a region has no entry in events, it gets both flags.
            int type = ((events.containsKey(region.getUniqueId())) ? events.get(region.getUniqueId()) : (FLAG_ENTER | FLAG_EXIT));

            // A subclass may return none, and the region is then silently dropped.
            Option<RegionType> regionTypeOption = createRegionResult(region, type);
            if (regionTypeOption.isSome()) {
                filteredRegions.add(regionTypeOption.get());
            }
        }
        return filteredRegions;
    }

    protected final PendingIntent getPendingIntent() {
        if (pendingIntent == null) {
            // The PendingIntent is built with request code 0 and FLAG_UPDATE_CURRENT, so every
            // call reuses one PendingIntent aimed at PlotBroadcastHandler with this monitor's
            // action.
            Intent geofenceIntent = new Intent(action, null, context, PlotBroadcastHandler.class);
            pendingIntent = PendingIntent.getBroadcast(context, 0, geofenceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    @Override
    public final void removeListener(final ReceiverCallback callback) {
        // The increment is balanced by the decrement in the clear callback, whatever the outcome
        // of the clear.
        callback.increment(TAG);
        clearFences(new ValueConsumer<Task<Void>>() {
            @Override
            public void accept(Task<Void> task) {
                callback.decrement(TAG);
                if (!task.isSuccessful()) {
                    PlotLog.logWarning(context, TAG, "Failed to clear geofences: %s", task.getException());
                }
            }
        });

        // Cancel the cached pending intent so a new one is created when needed
        final PendingIntent pendingIntentCache = pendingIntent;
        // The cancel runs right after clearFences has started, without waiting for its task to
        // finish.
        if (pendingIntentCache != null) {
            pendingIntentCache.cancel();
            pendingIntent = null;
        }
    }

    /**
     * This returns the largest distance from the location to any region, truncated to int. If
     * every region sits at the location it returns 0, which buildRegions raises to 250.
     */
    private static int findMaxDistance(GeoLocation location, List<RegionNotification> regions) {
        double maxDistance = 0;
        for (RegionNotification inRegion : regions) {
            double distance = GeoUtils.distanceTo(location, inRegion.location);
            if (distance > maxDistance) {
                maxDistance = distance;
            }
        }
        return (int) maxDistance;
    }

    @Override
    public final Collection<String> getActions() {
        return Collections.singleton(action);
    }

    @Override
    public final void dispatch(Intent intent, ReceiverCallback callback) {
        // Intents carrying any other action are ignored.
        if (action.equals(intent.getAction())) {
            handleTrigger(intent, callback);
        }
    }

    /**
     * The type argument receives the combined FLAG_ENTER and FLAG_EXIT bits for the region.
     */
    protected abstract Option<RegionType> createRegionResult(RegionNotification region, int type);

    protected abstract RegionType createRegion(GeoLocation location, int radius, boolean hysteresis);

    protected abstract void handleTrigger(Intent intent, ReceiverCallback callback);

    /**
     * fetchLocations decrements its callback only from onAdded after a successful clear, so
     * implementations are expected to invoke onAdded once.
     */
    protected abstract void addFences(List<RegionType> fences, ValueConsumer<Task<Void>> onAdded);

    protected abstract void clearFences(ValueConsumer<Task<Void>> onCleared);

}
