package com.calravik.retail.android.internal.j;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

/**
 * Callback that a trigger uses to report a firing, together with its optional context.
 */
public interface TriggerCallback
{
    /**
     * Called by a trigger when it fires.
     * @param callback The receiver callback
     * @param plotContext The context of the trigger, if any
     */
    void onTrigger(ReceiverCallback callback, final Option<PlotContext> plotContext);
}
