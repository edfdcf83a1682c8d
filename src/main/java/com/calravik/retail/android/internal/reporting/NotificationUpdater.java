/*
 * Contract for refreshing notifications from a location, for a session, or in full. Each refresh
 * reports through UpdateCallback with a success flag and the optional PlotContext, and
 * shouldRefresh decides from a Container whether a refresh is due.
 */
package com.calravik.retail.android.internal.reporting;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.catalog.Container;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.util.Option;

public interface NotificationUpdater {
    void refreshLocation(GeoLocationWithAccuracy location, boolean checkListeners, UpdateCallback callback, TriggerType2 triggerType, Option<PlotContext> contextOption);

    void refreshSession(TriggerType2 triggerType, UpdateCallback callback, Option<PlotContext> contextOption);

    void refreshAll(UpdateCallback callback, ReceiverCallback receiverCallback, Option<PlotContext> contextOption);

    /**
     * The callback receives a success flag along with the same kind of optional context that the
     * refresh methods take.
     */
    interface UpdateCallback {
        void onRefreshed(boolean success,
                         Option<PlotContext> contextOption);
    }

    boolean shouldRefresh(Container container);
}
