/*
 * Answers requests for the current contextual page by broadcasting the region id of the latest
 * session back to the app's own package. Sessions are started and ended through the notification
 * listener callbacks. dispatch answers from a session younger than the cache window; otherwise it
 * runs a foreground geofence match and answers from the session once the match stops. A match
 * service must be set with setGeofenceMatchService before uncached requests can be answered.
 */
package com.calravik.retail.android.internal.reporting;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.ReceiverRegistry;
import com.calravik.retail.android.internal.services.Clock;
import com.calravik.retail.android.internal.services.SessionStore;
import com.calravik.retail.android.internal.geofence.GeofenceMatchService;
import com.calravik.retail.android.internal.geofence.Stoppable;
import com.calravik.retail.android.internal.location.PerformanceMetrics;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.TimedRegion;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.SomeOption;

import java.util.Collection;
import java.util.Collections;

public final class ContextualPageService implements ReceiverRegistry, NotificationListener {
    private final Context context;
    final SessionStore pageCache;
    private final Clock clock;
    private final int cacheWindowMillis;
    private final ResultDispatcher dispatcher;
    /**
     * Holds the match service used for refreshing, and stays empty until setGeofenceMatchService
     * is called.
     */
    private Option<GeofenceMatchService> pageState = NoneOption.none();

    public ContextualPageService(Context context, SessionStore pageCache, Clock clock, ResultDispatcher dispatcher) {
        this.context = context;
        this.pageCache = pageCache;
        this.clock = clock;
        // 15 * 60 * 1000 is 900000 ms, a 15-minute window.
        this.cacheWindowMillis = 15 * 60 * 1000;
        this.dispatcher = dispatcher;
    }

    @Override
    public Collection<String> getActions() {
        return Collections.singletonList("com.calravik.internal.get_contextual_page");
    }

    @Override
    public void dispatch(Intent intent, ReceiverCallback callback) {
        if (!"com.calravik.internal.get_contextual_page".equals(intent.getAction())) {
            return;
        }

        final Option<PlotContext> plotContext = this.dispatcher.findResult(TriggerType2.TRIGGER_FOREGROUND, this.getClass());
        PlotLog.logDebug(this.context, plotContext, "BasicContextualPageService", "Requesting contextualPage");

        final String requestId = intent.getStringExtra("requestId");
        final Option<TimedRegion> session = this.pageCache.getSession();

        if(session.isSome()) {
            TimedRegion region = session.get();
            long currentTimeMilliseconds = this.clock.getDate().getTime();
            // Uses the absolute difference, so a timestamp ahead of the clock also counts as
            // fresh. With a session stamped 10 minutes ago, diff is 600000 and the cached page is
            // returned. At 20 minutes, 1200000 is outside the window and a match run follows.
            long diff = Math.abs(region.timestamp.getTime() - currentTimeMilliseconds);
            boolean isFresh = diff < cacheWindowMillis;

            if(isFresh) {
                PlotLog.logDebug(this.context, plotContext, "BasicContextualPageService", "Using cached Contextual Page");
                this.respond(session, requestId, plotContext);
                return;
            }
        }

        PlotLog.logDebug(this.context, plotContext, "BasicContextualPageService", "Contextual page not cached");

        if(this.pageState.isSome()) {
            GeofenceMatchService geofenceService = this.pageState.get();

            // Called when the match finishes. It reads the session again so the reply reflects any
            // session the match started or ended.
            Stoppable stoppable = new Stoppable() {
				@Override
				public void stop() {
					Option<TimedRegion> theSession = pageCache.getSession();
					respond(theSession, requestId, plotContext);
				}
            };

            // Records the run start and a foreground trigger on the service's metrics before
            // starting the match.
            geofenceService.metrics.startMatchRun();
            geofenceService.metrics.putTrigger(PerformanceMetrics.Trigger.FOREGROUND);
            geofenceService.startMatch(false, false, false, TriggerType2.TRIGGER_FOREGROUND, callback, new SomeOption<Stoppable>(stoppable), plotContext);
        } else {
            // Without a match service, no response broadcast is sent for this request.
            PlotLog.logWarning(this.context, "BasicContextualPageService", "Geofence Service unavailable");
        }
    }

    /**
     * Replies with the session's region id, or an empty string when there is no session, then
     * stores the result context.
     */
    void respond(Option<TimedRegion> session, String requestId, Option<PlotContext> plotContext) {
        PlotLog.logDebug(this.context, plotContext, "BasicContextualPageService", "Contextual page %s", session.isNone() ? "Not found" : "found");
        if(session.isSome()) {
            sendResponse(session.get().regionId, requestId);
        } else {
            sendResponse("", requestId);
        }
        this.dispatcher.storeResult(plotContext);
    }

    private void sendResponse(String value, String requestId) {
        Intent outGoingIntent = new Intent("com.calravik.internal.get_contextual_page_response");

        // Restricting the broadcast to the app's package keeps the response inside the app. The
        // requestId is echoed so the requester can match the reply to its request.
        outGoingIntent.setPackage(this.context.getPackageName());
        outGoingIntent.putExtra("value", value);
        outGoingIntent.putExtra("requestId", requestId);

        this.context.sendBroadcast(outGoingIntent);
    }

    @Override
    public void onNotification(RegionNotification notification) {
        // Stamps the session with the current clock time, which dispatch later compares against
        // the cache window.
        pageCache.startSession(notification, clock.getDate());
    }

    @Override
    public void onTriggerType(RegionType triggerType) {
        pageCache.endSession(triggerType);
    }

    public void setGeofenceMatchService(GeofenceMatchService geofenceMatchService) {
        this.pageState = new SomeOption<GeofenceMatchService>(geofenceMatchService);
    }
}
