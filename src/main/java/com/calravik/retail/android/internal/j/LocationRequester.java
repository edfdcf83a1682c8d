/*
 * Asks for one location for an optional context, with the result passed to the LocationListener
 * rather than returned.
 */
package com.calravik.retail.android.internal.j;

import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

public interface LocationRequester
{
    /**
     * Fetches a location .
     */
    void request(LocationListener listener, Option<PlotContext> plotContext);
}
