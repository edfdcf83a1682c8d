/*
 * Callback a trigger uses to report that it fired, with the receiver callback and an optional
 * context.
 */
package com.calravik.retail.android.internal.j;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

public interface TriggerNotifier
{
    void notifyTrigger(ReceiverCallback callback, Option<PlotContext> plotContext);
}
