package com.calravik.retail.android.internal.reporting;

import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.util.Option;

import java.util.Set;

/**
 * Runs the update only when there are stored events, and otherwise reports success right away.
 */
final class UpdateCoordinator$3 implements UpdateCoordinator.UpdateTask {
    final Option plotContext;
    final TriggerType2 triggerType;
    final UpdateCoordinator owner;

    UpdateCoordinator$3(UpdateCoordinator owner, Option plotContext, TriggerType2 triggerType) {
        this.owner = owner;
        this.plotContext = plotContext;
        this.triggerType = triggerType;
    }

    @Override
    public final void onReady(RegionRefresher.UpdateCallback callback) {
        Set<Event> events = owner.events.getAll();
        if (events.isEmpty()) {
            // No events means there is nothing to send, so the refresh is reported as successful.
            callback.onRefreshed(true, this.plotContext);
        } else {
            UpdateCoordinator.access$2900(owner, events, null, null, null, this.triggerType, callback, this.plotContext);
        }

    }
}
