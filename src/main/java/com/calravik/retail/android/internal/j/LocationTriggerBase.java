/*
 * Base for triggers that react to significant location changes. Subclasses pass a new fix to
 * onSignificantMovement, which compares it with the notifications location stored in settings.
 * When no location is stored or haversineDistance exceeds 50, it fetches the stored context from
 * the dispatcher, notifies the TriggerNotifier and stores that context again. setTracker has to
 * run before the first significant movement, since listener starts unset.
 */
package com.calravik.retail.android.internal.j;

import android.content.Context;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.ReceiverRegistry;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.reporting.ResultDispatcher;
import com.calravik.retail.android.internal.util.GeoUtils;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Preconditions;
import com.calravik.retail.android.internal.util.PlotLog;

public abstract class LocationTriggerBase implements ReceiverRegistry, TrackerController
{
    protected TriggerNotifier listener;
    public final Context context;
    /**
     * Source and store of the PlotContext results looked up and saved around each notification.
     */
    private ResultDispatcher dispatcher;
    protected final Preferences settings;

    public LocationTriggerBase(Context context, Preferences settings, ResultDispatcher dispatcher)
    {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(settings);
        Preconditions.checkNotNull(dispatcher);

        this.context = context;
        this.settings = settings;
        this.dispatcher = dispatcher;
    }

    protected final void onSignificantMovement(Option<GeoLocationWithAccuracy> locationOption, ReceiverCallback handler)
    {
        // An empty location option is ignored without logging.
        if (!locationOption.isNone())
        {
            GeoLocationWithAccuracy locationWithAccuracy = locationOption.get();
            // The stored location is the reference point and is not updated here; with none
            // stored, any fix counts as significant.
            Option<GeoLocation> lastUpdateLocationOpt = settings.getNotificationsLocation();

            // Ignore updates that are too close to the last update location
            if(lastUpdateLocationOpt.isNone() ||
               GeoUtils.haversineDistance(locationWithAccuracy.getLatitude(),locationWithAccuracy.getLongitude(),lastUpdateLocationOpt.get().getLatitude(),lastUpdateLocationOpt.get().getLongitude()) > 50)
            {
                // The key is TRIGGER_SLC plus the concrete subclass, not LocationTriggerBase
                // itself.
                Option<PlotContext> contextOption = dispatcher.findResult(TriggerType2.TRIGGER_SLC, this.getClass());

                PlotLog.logDebug(context,
                                 contextOption,
                                 "SlcTrigger",
                                 "Detected significant movement - %.4f,%.4f (%d)",
                                 locationWithAccuracy.getLatitude(),
                                 locationWithAccuracy.getLongitude(),
                                 (int)locationWithAccuracy.accuracy);

                // The notifier receives the same context that is then passed to storeResult.
                listener.notifyTrigger(handler, contextOption);
                dispatcher.storeResult(contextOption);

            }
            else
            {
                // Small movements only log, with no context, and leave the dispatcher unchanged.
                PlotLog.logDebug(context,
                                 NoneOption.none(),
                                 "SlcTrigger",
                                 "Ignoring SLC location update, movement not significant - %.4f,%.4f (%d)",
                                 locationWithAccuracy.getLatitude(),
                                 locationWithAccuracy.getLongitude(),
                                 (int) locationWithAccuracy.accuracy);
            }
        }
    }

    @Override
    public final void setTracker(TriggerNotifier handler)
    {
        Preconditions.checkNotNull(handler);
        // Replaces any earlier notifier; a null handler is rejected by the check above.
        listener = handler;
    }
}
