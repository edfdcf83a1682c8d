/*
 * Runs a periodic fallback location request. startWithPriority sets a repeating alarm whose
 * broadcast comes back through PlotBroadcastHandler with the fallback action and reaches dispatch,
 * which asks LocationSource for a location. The alarm's PendingIntent is rebuilt with the same
 * arguments both for scheduling and for cancelling, and getActions advertises the single action
 * that dispatch handles.
 */
package com.calravik.retail.android.internal.scheduling;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.services.AlarmFactory;
import com.calravik.retail.android.internal.services.AlarmScheduler;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.j.LocationListener;
import com.calravik.retail.android.internal.j.LocationTriggerBase;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.reporting.ResultDispatcher;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.database.DatabaseHelper;

import java.util.Collection;
import java.util.Collections;

/**
 * Requests a fallback location on a repeating alarm.
 */
final class FallbackLocationScheduler extends LocationTriggerBase {

    private final LocationSource locationSource;
    private final DatabaseHelper databaseHelper;
    private final ResultDispatcher dispatcher;
    private AlarmScheduler alarms;
    private AlarmFactory pendingIntents;

    public FallbackLocationScheduler(Context context, AlarmFactory pendingIntents,
            Preferences settings, AlarmScheduler alarms,
            DatabaseHelper databaseHelper, LocationSource locationSource, ResultDispatcher dispatcher) {
        super(context, settings, dispatcher);
        this.pendingIntents = pendingIntents;
        this.alarms = alarms;
        this.databaseHelper = databaseHelper;
        this.locationSource = locationSource;
        this.dispatcher = dispatcher;
    }

    /**
     * The factory gets identical arguments on every call (fixed action, target component, request
     * code 0), which is what lets stop cancel the alarm that startWithPriority set.
     */
    private PendingIntent createPendingIntent() {
        Intent intent = new Intent("com.calravik.fallback-slc", null, context,
                PlotBroadcastHandler.class);
        return pendingIntents.createPendingIntent(0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void startWithPriority(int priority, final ReceiverCallback broadcaster) {
        PendingIntent createPendingIntent = createPendingIntent();
        // Priority and broadcaster are not used, and the value 3600000 goes to AlarmScheduler
        // unchanged as the repeat interval.
        alarms.scheduleRepeating(3600000L, createPendingIntent);
    }

    @Override
    public void stop(ReceiverCallback broadcaster) {
        // Cancelling needs the same PendingIntent that was scheduled, so it is rebuilt here
        // instead of being kept in a field.
        alarms.cancel(createPendingIntent());
    }

    @Override
    public Collection<String> getActions() {
        return Collections.singletonList("com.calravik.fallback-slc");
    }

    @Override
    public void dispatch(Intent intent, final ReceiverCallback broadcaster) {
        String action = intent.getAction();

        // An intent with any other action falls through and has no effect.
        if ("com.calravik.fallback-slc".equals(action)) {
            // The counter goes up before the request and down in its callback, so the broadcaster
            // sees this trigger as busy until a result arrives, whether or not it holds a
            // location.
            broadcaster.increment("FallbackSlcTrigger");
            // The listener ignores the location it receives, and NoneOption.none() passes no value
            // as the request's second argument.
            locationSource.request(new LocationListener() {
                @Override
                public void onLocationResult(Option<GeoLocationWithAccuracy> geoRegions) {
                    broadcaster.decrement("FallbackSlcTrigger");
                }
            }, NoneOption.none());
        }
    }

}
