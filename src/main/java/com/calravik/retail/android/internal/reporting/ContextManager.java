/*
 * Keeps a registry of PlotContext objects keyed by their UUID string, so that a context created
 * for a trigger can travel through an Intent and be found again by the component that receives it.
 * findResultByName creates and registers a context, storeIntentResult writes its UUID into the
 * Intent under CONTEXT_INTENT_ID, and parseIntent resolves it back. sendResult and storeResult
 * call acquire and release on the context under a shared monitor. When a release leaves the lock
 * field at 0, the context is removed and stale contexts are swept out.
 */
package com.calravik.retail.android.internal.reporting;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.services.Clock;
import com.calravik.retail.android.internal.services.EventRecorder;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.SomeOption;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ContextManager implements ResultDispatcher {
    /**
     * Keyed by uuid.toString(). The constructor wraps it in Collections.synchronizedMap, so single
     * get, put and remove calls synchronize on the map.
     */
    private final Map<String, PlotContext> contexts;
    private final Object lock = new Object();
    private final Context context;
    private final Clock clock;
    private final int timeoutMillis;
    private final EventRecorder eventRecorder;

    public ContextManager(Clock clock, EventRecorder eventRecorder, Context context) {
        this.clock = clock;
        this.eventRecorder = eventRecorder;
        this.contexts = Collections.synchronizedMap(new HashMap<>());
        this.context = context;
        this.timeoutMillis = 180000;
    }

    /**
     * An Intent without the extra is logged and yields none. An ID that is no longer registered,
     * because it was removed or swept, also yields none, but without a log entry.
     */
    @Override
    public final Option<PlotContext> parseIntent(Intent intent) {
        String uuid = intent.getStringExtra("CONTEXT_INTENT_ID");

        if (uuid == null) {
            PlotLog.logDebug(context, NoneOption.none(), "PlotContext", "Intent doesn't contain plotContext key");
            return NoneOption.none();
        }

        PlotContext found = contexts.get(uuid);
        if (found != null) {
            return new SomeOption<>(found);
        }
        return NoneOption.none();
    }

    @Override
    public final void storeIntentResult(Intent intent, Option<PlotContext> result) {
        if (result.isNone()) {
            return;
        }

        // Only the UUID string goes into the Intent while the context stays in the map, so
        // parseIntent can resolve it only while it is still registered.
        intent.putExtra("CONTEXT_INTENT_ID", result.get().uuid.toString());
    }

    @Override
    public final Option<PlotContext> findResult(TriggerType2 trigger, Class<?> targetActivity) {
        return findResultByName(trigger, "", targetActivity);
    }

    /**
     * Always creates and registers a new context stamped with the clock's current date and never
     * returns none. findResult passes an empty identifier.
     */
    @Override
    public final Option<PlotContext> findResultByName(TriggerType2 trigger, String identifier, Class<?> targetActivity) {
        PlotContext plotContext = new PlotContext(trigger, identifier, targetActivity, clock.getDate());

        contexts.put(plotContext.uuid.toString(), plotContext);
        return new SomeOption<>(plotContext);
    }

    @Override
    public final void storeResult(Option<PlotContext> result) {
        if (isActive(result)) {
            // After the release, a non-zero lock field keeps the context registered. The expiry
            // sweep below runs only when some context reaches 0.
            updateLock(result.get(), false);

            if (result.get().lock != 0) {
                return;
            }

            //Remove this context
            removeContext(result.get());

            //Remove all timed out contexts
            List<PlotContext> expiredContexts = new ArrayList<>();
            Calendar calendar = clock.getCalendar();
            // The entries are copied under the map's lock, so other threads may register contexts
            // while the copy is swept.
            for (Map.Entry<String, PlotContext> entry : new ArrayList<>(contexts.entrySet())) {
                PlotContext value = entry.getValue();
                // The one calendar is reused for each entry: it is set to the creation date and
                // moved forward by timeoutMillis. A context 200000 ms old is past its deadline and
                // expires, while one 179000 ms old is kept.
                calendar.setTime(value.creationDate);
                calendar.add(Calendar.MILLISECOND, timeoutMillis);
                if (clock.getDate().after(calendar.getTime())) {
                    expiredContexts.add(value);
                    PlotLog.logDebug(context, NoneOption.none(), "PlotContext", "PlotContext timeout: %s", value.toString());
                }
            }
            for (PlotContext plotContext : expiredContexts) {
                removeContext(plotContext);
            }
        }
    }

    @Override
    public final void sendResult(Option<PlotContext> result) {
        // Pairs with the release in storeResult. A none option or an unregistered context is
        // ignored.
        if (isActive(result)) {
            if (contexts.containsKey(result.get().uuid.toString())) {
                updateLock(result.get(), true);
            }
        }
    }

    /**
     * All of this class's acquire and release calls go through this single monitor, so they never
     * interleave with each other.
     */
    private void updateLock(final PlotContext context, boolean lock) {
        synchronized (this.lock) {
            if (lock) {
                context.acquire();
            } else {
                context.release();
            }
        }
    }

    private void removeContext(PlotContext context) {
        logContextExit(context);

        this.contexts.remove(context.uuid.toString());
    }

    // Records a debug log entry for contexts that have logging enabled
    private void logContextExit(PlotContext context) {
        if (!context.logContext.hasContent()) {
            return;
        }

        eventRecorder.recordEventWithResult("debuglog_entry", clock.getDate(), context.toMap(), new SomeOption<>(context));
    }

    private boolean isActive(Option<PlotContext> result) {
        if (result.isNone()) {
            return false;
        }

        if (!contexts.containsKey(result.get().uuid.toString())) {
            return false;
        }

        return true;
    }
}
