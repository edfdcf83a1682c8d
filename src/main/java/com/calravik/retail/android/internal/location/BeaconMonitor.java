/*
 * Subscribes through Google Nearby to iBeacon messages over BLE while the app is in the
 * foreground, and has the results delivered as broadcasts to PlotBroadcastHandler through one
 * shared PendingIntent. monitorRegions builds a UUID filter, then unsubscribes and resubscribes on
 * the task runner, and counts that work against the receiver under the register key.
 * stopMonitoring only unsubscribes. Trigger broadcasts come back through dispatch, which feeds
 * them to the message listener that fills the entered and exited sets. The first trigger schedules
 * a single delayed flush that passes both sets to the handler from startMonitoring, so
 * startMonitoring has to be called before any trigger arrives.
 */
package com.calravik.retail.android.internal.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.IBeaconId;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageFilter;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.nearby.messages.MessagesOptions;
import com.google.android.gms.nearby.messages.NearbyPermissions;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeOptions;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.ReceiverRegistry;
import com.calravik.retail.android.internal.TaskQueue;
import com.calravik.retail.android.internal.j.RegionMonitor;
import com.calravik.retail.android.internal.model.IBeacon;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.reporting.Clearable;
import com.calravik.retail.android.internal.reporting.ResultDispatcher;
import com.calravik.retail.android.internal.util.ActivityTracker;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.StringUtils;
import com.calravik.retail.android.internal.util.ValueConsumer;
import com.calravik.retail.android.internal.util.ValueTransformer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class BeaconMonitor implements ReceiverRegistry, RegionMonitor {

    private static final String TAG = "BeaconMonitoringService";
    private static final String ACTION_BEACON_TRIGGER = "com.calravik.internal.BeaconIntentHandler.beaconTrigger";
    /**
     * The receiver's increment and decrement calls use these keys, and every increment in this
     * class is matched by a decrement in a completion callback or a finally block.
     */
    private static final String REGISTER_BACKGROUND_KEY = "BeaconMonitoringServiceregisterBackgroundMonitoring";
    private static final String UNREGISTER_BACKGROUND_KEY = "BeaconMonitoringServiceunregisterBackgroundMonitoring";
    private static final String CALLBACK_KEY = "BeaconMonitoringService-callback";
    private final ActivityTracker activityTracker;
    final ResultDispatcher dispatcher;

    // Set while a batched dispatch of beacon findings is pending
    ReceiverCallback callback = null;

    Context context;
    final GoogleThreadRunner taskRunner;

    private BeaconClient client;
    LocationBatchHandler handler;

    private final TaskQueue taskQueue;

    /**
     * Filled by onFound and emptied after each delayed flush, so it holds only the beacons found
     * since the last flush.
     */
    Set<IBeacon> enteredBeacons = new HashSet<IBeacon>();

    /**
     * Filled by onLost and emptied together with enteredBeacons in the same flush.
     */
    Set<IBeacon> exitedBeacons = new HashSet<IBeacon>();

    /**
     * Length of the batching window: triggers that arrive within this many milliseconds after the
     * first one go into the same handler call.
     */
    private final int delayMs;

    /**
     * True from the start of the unsubscribe until the subscribe result is handled, or until the
     * unsubscribe fails. While it is true, further monitorRegions calls return without doing
     * anything.
     */
    boolean registering = false;

    public BeaconMonitor(
            Context context,
            GoogleThreadRunner taskRunner,
            TaskQueue taskQueue,
            ActivityTracker activityTracker,
            int delayMs,
            ResultDispatcher dispatcher) {
        this.context = context;
        this.taskRunner = taskRunner;
        this.taskQueue = taskQueue;
        this.activityTracker = activityTracker;
        this.delayMs = delayMs;
        this.dispatcher = dispatcher;
    }

    /**
     * Returns the stored client if one is set; otherwise it builds a new NearbyBeaconClient on
     * each call, and that constructor fetches a MessagesClient from Nearby.
     */
    final BeaconClient getClient() {
        if (client != null) {
            return client;
        }
        return new NearbyBeaconClient();
    }

    /**
     * The three Nearby operations the monitor needs. getClient supplies the implementation.
     */
    interface BeaconClient {
        Task<Void> unsubscribe(PendingIntent pendingIntent);

        Task<Void> subscribe(PendingIntent pendingIntent, SubscribeOptions options);

        void handleIntent(Intent intent, MessageListener messageListener);
    }

    /**
     * Wraps a Nearby MessagesClient that is limited to BLE permissions and gates every call on
     * Play services availability.
     */
    final class NearbyBeaconClient implements BeaconClient {
        MessagesClient messagesClient;

        public NearbyBeaconClient() {
            MessagesOptions options = new MessagesOptions.Builder()
                    .setPermissions(NearbyPermissions.BLE)
                    .build();
            this.messagesClient = Nearby.getMessagesClient(context, options);
        }

        /**
         * This task fails when Google Play services cannot serve the messages API on this device.
         */
        private Task<Void> checkAvailability() {
            return GoogleApiAvailability.getInstance().checkApiAvailability(messagesClient);
        }

        @Override
        public Task<Void> subscribe(final PendingIntent pi, final SubscribeOptions options) {
            // When the API is unavailable the returned task still succeeds, with a null result.
            // Callers such as onUnsubscribed therefore treat that case as success and go on to
            // subscribe.
            return checkAvailability().continueWithTask(new Continuation<Void, Task<Void>>() {
                @Override
                public Task<Void> then(Task<Void> task) throws Exception {
                    if (task.isSuccessful()) {
                        return messagesClient.subscribe(pi, options);
                    } else {
                        // the error is only logged, an empty result is returned
                        PlotLog.logWarning(context, TAG, "subscribe unavailable: %s", task.getException());
                        return Tasks.forResult(null);
                    }
                }
            });
        }

        @Override
        public Task<Void> unsubscribe(final PendingIntent pi) {
            return checkAvailability().continueWithTask(new Continuation<Void, Task<Void>>() {
                @Override
                public Task<Void> then(Task<Void> task) throws Exception {
                    if (task.isSuccessful()) {
                        return messagesClient.unsubscribe(pi);
                    } else {
                        // the error is only logged, an empty result is returned
                        PlotLog.logWarning(context, TAG, "unsubscribe unavailable: %s", task.getException());
                        return Tasks.forResult(null);
                    }
                }
            });
        }

        @Override
        public void handleIntent(final Intent intent, final MessageListener listener) {
            // The client is wrapped in an already completed task so that handleIntent runs in
            // taskRunner's consumer. A failed task is logged, and a successful task with a null
            // result is ignored without logging.
            taskRunner.runApiTask(messagesClient, new ValueTransformer<MessagesClient, Task<MessagesClient>>() {
                @Override
                public Task<MessagesClient> apply(MessagesClient messagesClient) {
                    return Tasks.forResult(messagesClient);
                }
            }, new ValueConsumer<Task<MessagesClient>>() {
                @Override
                public void accept(Task<MessagesClient> task) {
                    if (task.isSuccessful() && task.getResult() != null) {
                        task.getResult().handleIntent(intent, listener);
                    } else if (task.getException() != null) {
                        PlotLog.logWarning(context, TAG, "Failed to handle intent");
                    }
                }
            });
        }
    }

    private final MessageListener messageListener = new MessageListener() {
        @Override
        public void onFound(Message message) {
            enteredBeacons.add(toBeacon(message));
        }

        @Override
        public void onLost(Message message) {
            exitedBeacons.add(toBeacon(message));
        }

        private IBeacon toBeacon(Message message) {
            IBeaconId beaconId = IBeaconId.from(message);
            // IBeaconId returns major and minor as shorts, and the mask turns them into unsigned 0
            // to 65535. For example, a short of -1 becomes 65535.
            return new IBeacon(beaconId.getProximityUuid(), beaconId.getMajor() & 0xFFFF, beaconId.getMinor() & 0xFFFF);
        }
    };

    @Override
    public void monitorRegions(final Collection<UUID> uuids, final ReceiverCallback receiver, final Option<PlotContext> plotContext) {
        // In the background the call returns without incrementing the receiver, so no register
        // work is counted.
        if (!activityTracker.isInForeground()) {
            //We only monitor when in fg
            return;
        }

        MessageFilter.Builder filterBuilder = new MessageFilter.Builder();

        for (UUID uuid : uuids) {
            // Passing null for major and minor matches every beacon that carries this proximity
            // UUID.
            filterBuilder.includeIBeaconIds(uuid, null, null);
        }

        final SubscribeOptions subscribeOptions = new SubscribeOptions.Builder()
                .setStrategy(Strategy.BLE_ONLY)
                .setFilter(filterBuilder.build())
                .build();

        final PendingIntent intent = createPendingIntent();
        if (this.registering) {
            return;
        }
        this.registering = true;

        // Runs after the subscribe finishes. It clears registering first, and the finally block
        // decrements even if logging throws, which keeps the count balanced.
        final ValueConsumer<Task<Void>> onSubscribed = new ValueConsumer<Task<Void>>() {
            @Override
            public void accept(Task<Void> task) {
                registering = false;
                try {
                    if (task.isSuccessful()) {
                        PlotLog.logDebug(context, plotContext, TAG, "Monitoring for " + StringUtils.join(uuids, ", ") + " started");
                    } else {
                        PlotLog.logDebug(context, plotContext, TAG, "Failed to register beacons: %s", StringUtils.describe(task.getException()));
                    }
                } finally {
                    receiver.decrement(REGISTER_BACKGROUND_KEY);
                }
            }
        };

        // After a successful unsubscribe it chains the subscribe, and registering stays true until
        // onSubscribed runs. After a failure it ends the cycle here instead. storeResult runs in
        // both branches.
        final ValueConsumer<Task<Void>> onUnsubscribed = new ValueConsumer<Task<Void>>() {
            @Override
            public void accept(Task<Void> task) {
                if (task.isSuccessful()) {
                    Task<Void> task2 = getClient().subscribe(intent, subscribeOptions);
                    taskRunner.runTask(task2, onSubscribed);
                } else {
                    try {
                        registering = false;
                        PlotLog.logDebug(context, plotContext, TAG, "Failed to deregister beacons: %s", StringUtils.describe(task.getException()));
                    } finally {
                        receiver.decrement(REGISTER_BACKGROUND_KEY);
                    }
                }
                dispatcher.storeResult(plotContext);
            }
        };

        // Unsubscribing with the same PendingIntent first removes any earlier filter before the
        // new one is applied. The increment comes before runTask so that the callback's decrement
        // can never run before it.
        Task<Void> task = getClient().unsubscribe(intent);
        receiver.increment(REGISTER_BACKGROUND_KEY);
        dispatcher.sendResult(plotContext);
        taskRunner.runTask(task, onUnsubscribed);
    }

    @Override
    public void startMonitoring(LocationBatchHandler handler) {
        this.handler = handler;
    }

    @Override
    public void stopMonitoring(final ReceiverCallback receiver) {
        if (!activityTracker.isInForeground()) {
            return;
        }
        // This resolves to the same PendingIntent that monitorRegions subscribed with, so this
        // unsubscribe removes that subscription.
        final PendingIntent intent = createPendingIntent();

        final Task<Void> unsubscribeTask = getClient().unsubscribe(intent);
        receiver.increment(UNREGISTER_BACKGROUND_KEY);
        taskRunner.runTask(unsubscribeTask, new ValueConsumer<Task<Void>>() {
            @Override
            public void accept(Task<Void> task) {
                receiver.decrement(UNREGISTER_BACKGROUND_KEY);
                if (!task.isSuccessful()) {
                    PlotLog.logWarning(context, TAG, "Failed to unregister for background monitoring: %s", StringUtils.describe(task.getException()));
                }
            }
        });
    }

    /**
     * The fixed action, component and request code 0 give every call an equal PendingIntent.
     * FLAG_UPDATE_CURRENT updates the existing one instead of creating another, so unsubscribe
     * matches an earlier subscribe.
     */
    private PendingIntent createPendingIntent() {
        final Intent intent = new Intent(ACTION_BEACON_TRIGGER, null, context, PlotBroadcastHandler.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public Collection<String> getActions() {
        return Collections.singletonList(ACTION_BEACON_TRIGGER);
    }

    @Override
    public void dispatch(Intent intent, ReceiverCallback receiver) {
        // Broadcasts with any other action are ignored, and no count is touched for them.
        if (ACTION_BEACON_TRIGGER.equals(intent.getAction())) {
            getClient().handleIntent(intent, messageListener);

            // in order to "batch" findings -- we use this one call to make calls to dispatch in the future.
            if (callback == null) {
                callback = receiver;
                receiver.increment(CALLBACK_KEY);
                taskQueue.scheduleDelayed(new Clearable() {
                    @Override
                    public void clear() {
                        try {
                            // A beacon that was both found and lost within one window is reported
                            // only as entered. For example, A found, A lost and B lost give
                            // entered [A] and exited [B]. The handler receives copies, so clearing
                            // the sets afterwards leaves its lists unchanged.
                            exitedBeacons.removeAll(enteredBeacons);
                            handler.handle(new ArrayList<IBeacon>(enteredBeacons), new ArrayList<IBeacon>(exitedBeacons), callback);
                            enteredBeacons.clear();
                            exitedBeacons.clear();
                        } finally {
                            callback.decrement(CALLBACK_KEY);
                            callback = null;
                        }
                    }
                }, delayMs);
            }
        }
    }

}
