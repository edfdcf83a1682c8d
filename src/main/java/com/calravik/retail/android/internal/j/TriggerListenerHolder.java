/*
 * Base for tracking controls that keeps the ListenerGroup receiving enter and exit events, which
 * subclasses read after setListener.
 */
package com.calravik.retail.android.internal.j;

import com.calravik.retail.android.internal.util.Preconditions;

public abstract class TriggerListenerHolder implements TrackingControl
{
    protected ListenerGroup listener;

    @Override
    public final void setListener(ListenerGroup listener)
    {
        // A null listener is rejected; a valid one replaces any earlier one.
        Preconditions.checkNotNull(listener);
        this.listener = listener;
    }
}
