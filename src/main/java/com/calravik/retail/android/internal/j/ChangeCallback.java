/*
 * Receives change notices with the receiver callback and an optional context;
 * LocationFetcher.addListener registers these.
 */
package com.calravik.retail.android.internal.j;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

public interface ChangeCallback
{
    void notifyChange(ReceiverCallback callback, final Option<PlotContext> plotContext);
}
