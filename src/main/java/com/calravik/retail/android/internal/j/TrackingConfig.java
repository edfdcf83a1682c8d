/*
 * Holds the shared services that tracking components are built from, and rejects null for every
 * dependency except metrics. Three values are not parameters: debugMode, batchSize and timeoutMs.
 * hasRequiredLibraries checks that WorkManager and the Play services API client, location, Nearby
 * and Awareness classes are on the classpath. If they all are, it also asks PlayServicesChecker
 * whether Play services is available on the device.
 */
package com.calravik.retail.android.internal.j;

import android.content.Context;

import com.calravik.retail.android.internal.TaskQueue;
import com.calravik.retail.android.internal.services.AlarmFactory;
import com.calravik.retail.android.internal.services.AlarmScheduler;
import com.calravik.retail.android.internal.services.Clock;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.location.PerformanceMetrics;
import com.calravik.retail.android.internal.location.PlayServicesChecker;
import com.calravik.retail.android.internal.reporting.DistanceCalculator;
import com.calravik.retail.android.internal.reporting.ResultDispatcher;
import com.calravik.retail.android.internal.util.ActivityTracker;
import com.calravik.retail.android.internal.util.Preconditions;

/**
 * Bundles the tracking dependencies. All arguments except metrics must be non-null. Debug
 * mode, batch size and timeout are fixed.
 */
public final class TrackingConfig
{
    public final Clock clock;
    public final LocationFilter locationFilter;
    public final Context context;
    public final Preferences settings;
    public final DistanceCalculator refreshPolicy;
    public final boolean debugMode;
    public final AlarmFactory pendingIntentFactory;
    public final ActivityTracker activityTracker;
    public final AlarmScheduler alarms;
    public final PerformanceMetrics metrics;
    public final TaskQueue taskQueue;
    public final int batchSize;
    public final int timeoutMs;
    public final ResultDispatcher dispatcher;

    public TrackingConfig(
            Context context,
            Clock clock,
            AlarmScheduler alarms,
            AlarmFactory pendingIntentFactory,
            Preferences settings,
            TaskQueue taskQueue,
            LocationFilter locationFilter,
            DistanceCalculator refreshPolicy,
            ActivityTracker activityTracker,
            PerformanceMetrics metrics,
            ResultDispatcher dispatcher)
    {
        // metrics is assigned before the checks and is not null-checked, so it may be null.
        this.metrics = metrics;

        // The checks run before any other field is set, so a null dependency stops construction
        // and the object is never returned.
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(clock);
        Preconditions.checkNotNull(alarms);
        Preconditions.checkNotNull(pendingIntentFactory);
        Preconditions.checkNotNull(settings);
        Preconditions.checkNotNull(taskQueue);
        Preconditions.checkNotNull(locationFilter);
        Preconditions.checkNotNull(refreshPolicy);
        Preconditions.checkNotNull(activityTracker);
        Preconditions.checkNotNull(dispatcher);

        this.context = context;
        this.clock = clock;
        this.alarms = alarms;
        this.pendingIntentFactory = pendingIntentFactory;
        this.settings = settings;
        this.taskQueue = taskQueue;
        this.locationFilter = locationFilter;
        this.refreshPolicy = refreshPolicy;
        this.activityTracker = activityTracker;
        this.dispatcher = dispatcher;
        // debugMode is false, batchSize is 15 and timeoutMs is 2000, whatever the caller supplies.
        this.debugMode = false;
        this.batchSize = 15;
        this.timeoutMs = 2000;
    }

    public final boolean hasRequiredLibraries()
    {
        try
        {
            // Class.forName throws on the first missing class, so one absent library makes the
            // result false and skips the later lookups; each successful lookup also initialises
            // that class.
            Class.forName("androidx.work.WorkManager");
            Class.forName("com.google.android.gms.common.api.GoogleApiClient");
            Class.forName("com.google.android.gms.location.LocationServices");
            Class.forName("com.google.android.gms.nearby.Nearby");
            Class.forName("com.google.android.gms.awareness.FenceClient");

        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
        // The device-level check runs only when all five classes were found.
        return new PlayServicesChecker(context).isAvailable();
    }
}
