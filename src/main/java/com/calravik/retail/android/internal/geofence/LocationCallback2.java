/*
 * Declares a one-method callback, onLocation, that is handed a ReceiverCallback together with a
 * PlotContext that may be absent.
 */
package com.calravik.retail.android.internal.geofence;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

public interface LocationCallback2 {
   void onLocation(ReceiverCallback callback, Option<PlotContext> plotContextOption);
}
