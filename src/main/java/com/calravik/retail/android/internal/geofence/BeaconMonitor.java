/*
 * Ties beacon region monitoring to the service lifecycle and turns beacon enter and exit events
 * into matches against the current location. The start hooks (onStart, notifyEnter, onLocation)
 * call startMonitoring. It first checks that a region monitor exists, that the service and
 * background location are enabled, and that beacon UUIDs are configured, and only then hands the
 * parsed UUIDs to the monitor. The stop hooks (onStop, onReset, onDestroy) call stopMonitoring.
 * handle requests a location and, once one arrives, passes the entered and exited beacons with it
 * to the trigger handler. In notifyEnter and handle, sendResult comes before the work and
 * storeResult after it.
 */
package com.calravik.retail.android.internal.geofence;

import android.content.Context;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.listener.Listener;
import com.calravik.retail.android.internal.location.LocationBatchHandler;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.IBeacon;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.reporting.NotificationBroadcaster;
import com.calravik.retail.android.internal.reporting.NotificationListener;
import com.calravik.retail.android.internal.reporting.NotificationSink;
import com.calravik.retail.android.internal.reporting.ResultDispatcher;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.j.ListenerGroup;
import com.calravik.retail.android.internal.j.LocationListener;
import com.calravik.retail.android.internal.j.LocationRequester;
import com.calravik.retail.android.internal.j.RegionMonitor;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.UuidUtils;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

public final class BeaconMonitor implements ListenerGroup, LocationBatchHandler, LocationCallback2, Listener {

    /**
     * Empty when no region monitor is available, and both monitoring helpers then return without
     * doing anything.
     */
    private final Option<RegionMonitor> monitorHolder;
    private final Preferences settings;
    final NotificationSink triggerHandler;
    private final LocationRequester locationProvider;
    final NotificationListener eventLogger;
    final Context context;
    final ResultDispatcher dispatcher;

    public BeaconMonitor(Option<RegionMonitor> monitorHolder, Preferences settings, NotificationSink triggerHandler,
                         LocationRequester locationProvider, Context context, ResultDispatcher dispatcher,
                         NotificationListener eventLogger) {
        this.monitorHolder = monitorHolder;
        this.settings = settings;
        this.triggerHandler = triggerHandler;
        this.locationProvider = locationProvider;
        this.context = context;
        this.dispatcher = dispatcher;
        this.eventLogger = eventLogger;
    }

    @Override
    public void onStop(ReceiverCallback restart) {
        stopMonitoring(restart);
    }

    @Override
    public void onStart(ReceiverCallback restart, Option<PlotContext> plotContext) {
        startMonitoring(restart, plotContext);
    }

    @Override
    public void notifyEnter(ReceiverCallback restart, Option<PlotContext> plotContext) {
        // Unlike onStart, entering wraps the start between sendResult and storeResult for the same
        // context.
        dispatcher.sendResult(plotContext);

        startMonitoring(restart, plotContext);

        dispatcher.storeResult(plotContext);
    }

    @Override
    public void notifyExit(ReceiverCallback restart, Option<PlotContext> plotContext) {

    }

    @Override
    public void handle(final Collection<IBeacon> enteredList, final Collection<IBeacon> exitedList, final ReceiverCallback restart) {

        // An unset enabled flag counts as enabled, so only an explicit false drops the event, and
        // it does so before any location is requested.
        if (!settings.isServiceEnabled().getOrDefault(Boolean.TRUE)) {
            PlotLog.logDebug(context, NoneOption.none(), "BeaconService", "There was an external trigger but Plot is disabled.");
            return;
        }

        // The context found here is captured by the location callback below, so the callback logs
        // and stores against this same context.
        final Option<PlotContext> plotContext = dispatcher.findResult(TriggerType2.TRIGGER_BEACON, getClass());

        PlotLog.logDebug(context, plotContext, "BeaconService", "new beacon triggers. Entered: %s, Exited %s", enteredList.toString(), exitedList.toString());

        // With no location provider the events are only logged and nothing is delivered.
        if (locationProvider != null) {
            // This increment is paired with the decrement in the callback, which runs whether or
            // not a location was found, so the work stays counted until the asynchronous answer
            // arrives.
            restart.increment("BeaconService");

            dispatcher.sendResult(plotContext);

            locationProvider.request(new LocationListener() {
                @Override
                public void onLocationResult(Option<GeoLocationWithAccuracy> location) {
                    // Without a location no match can run, so the beacon lists are dropped rather
                    // than delivered.
                    if (location.isSome()) {
                        eventLogger.onTriggerType(RegionType.BEACON);

                        PlotLog.logDebug(context, plotContext, "BeaconService", "running beacon matches for location: %s", location.get().toString());
                        triggerHandler.deliver(enteredList, exitedList, restart, location.get(), plotContext);
                        // The fix used for matching is also broadcast as a new location.
                        NotificationBroadcaster.sendNewLocation(location, context, restart);
                    } else {
                        PlotLog.logDebug(context, plotContext, "BeaconService", "skipping beacon match because could not find your location");
                    }
                    restart.decrement("BeaconService");
                    dispatcher.storeResult(plotContext);
                }
            }, plotContext);
        }

        // Runs right after the request is issued, without waiting for the callback, which makes
        // its own storeResult call when it finishes.
        dispatcher.storeResult(plotContext);
    }

    @Override
    public void onReset(ReceiverCallback action, Option<PlotContext> plotContext) {
        stopMonitoring(action);
    }

    @Override
    public void onAbort(ReceiverCallback action, Option<PlotContext> plotContext) {

    }

    @Override
    public void onLocation(ReceiverCallback action, Option<PlotContext> plotContext) {
        startMonitoring(action, plotContext);
    }

    @Override
    public void onDestroy(ReceiverCallback action) {
        stopMonitoring(action);
    }

    private void startMonitoring(ReceiverCallback restart, Option<PlotContext> plotContext) {
        if (monitorHolder.isNone()) return;

        if (!settings.isServiceEnabled().getOrDefault(Boolean.TRUE)) {
            PlotLog.logDebug(context, NoneOption.none(), "BeaconService", "Not performing beacon monitoring. Because Plot is disabled.");
            return;
        }

        // As with the enabled flag, an unset background location setting counts as allowed.
        if(!settings.isBackgroundLocationEnabled().getOrDefault(Boolean.TRUE)) {
            PlotLog.logDebug(context, plotContext, "BeaconService", "Not performing beacon monitoring. Background location is not enabled.");
            return;
        }
        Set<String> uuidStrings = settings.getBeaconUuids();
        // An empty UUID set means nothing should be watched, so any monitoring already running is
        // stopped rather than left on.
        if (uuidStrings.isEmpty()) {
            PlotLog.logDebug(context, plotContext, "BeaconService", "stop monitoring beacons");
            stopMonitoring(restart);
            return;
        }

        PlotLog.logDebug(context, plotContext, "BeaconService", "monitoring beacon UUIDs: %s", uuidStrings);
        // The monitor receives the whole parsed set in one call.
        Set<UUID> uuids = UuidUtils.parseUuids(uuidStrings);
        monitorHolder.get().monitorRegions(uuids, restart, plotContext);
    }

    private void stopMonitoring(ReceiverCallback restart) {
        if (monitorHolder.isNone()) return;

        PlotLog.logDebug(context, NoneOption.none(), "BeaconService", "stopping beacons monitoring");
        // Stopping goes straight to the monitor without checking the settings, so it still runs
        // after the service has been disabled.
        monitorHolder.get().stopMonitoring(restart);
    }
}
