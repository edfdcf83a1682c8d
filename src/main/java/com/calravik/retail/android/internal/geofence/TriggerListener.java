/*
 * Declares trigger callbacks: reset, onMatch with a located fix, and sendTrigger, which takes a
 * collection of string maps, a TriggerType, an action map, a receiver callback and an optional
 * PlotContext.
 */
package com.calravik.retail.android.internal.geofence;

import com.calravik.retail.android.TriggerType;
import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Map;

public interface TriggerListener {

    void reset();

    void onMatch(GeoLocationWithAccuracy loc);

    void sendTrigger(Collection<? extends Map<String, String>> trigger,
                     TriggerType type,
                     Map<String, String> actionObject,
                     ReceiverCallback callback,
                     Option<PlotContext> plotContext);
}
