/*
 * Interface for receiving region events and job triggers, each with a ReceiverCallback and an
 * optional PlotContext, and for registering a TriggerCallback.
 */
package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.j.TriggerCallback;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

public interface RegionEventHandler {

    void handleRegionEvent(ReceiverCallback receiverCallback, Option<PlotContext> contextOption);

    void registerTrigger(TriggerCallback triggerCallback);

    void handleJobTrigger(ReceiverCallback receiverCallback, Option<PlotContext> contextOption);
}
