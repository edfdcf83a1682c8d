/*
 * Turns activity transitions into triggers, such as starting or stopping being still, walking,
 * running, cycling or riding in a vehicle. handleRegionEvent requests updates from the activity
 * recognition client for the transitions named in preferences, or unregisters through
 * handleJobTrigger when the feature is turned off. The request goes through GoogleThreadRunner,
 * with TransitionRequestCall issuing the call and TransitionRegisterListener logging the outcome.
 * Broadcasts that come back reach dispatch, which builds a key such as "ENTER-WALKING" from the
 * first event. It looks up a PlotContext for that key, notifies the registered TriggerCallback and
 * stores the result.
 */
package com.calravik.retail.android.internal.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.ReceiverRegistry;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.j.TriggerCallback;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.reporting.ResultDispatcher;
import com.calravik.retail.android.internal.util.ActivityTracker;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.SomeOption;
import com.calravik.retail.android.internal.util.StringUtils;
import com.calravik.retail.android.internal.util.ValueConsumer;
import com.calravik.retail.android.internal.util.ValueTransformer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Registers for activity transition updates and triggers on the detected transitions. */
public final class ActivityDetectionHandler implements ReceiverRegistry, RegionEventHandler {
    /**
     * Package-private so TransitionRegisterListener and TransitionRequestCall can use it for
     * logging and PendingIntent creation.
     */
    final Context context;

    private final Preferences settings;
    final ResultDispatcher dispatcher;
    private final GoogleThreadRunner taskRunner;
    private ActivityRecognitionClient activityClient;
    private final ActivityTracker permissions;
    /**
     * Guards handleRegionEvent from registering again on later events; it is cleared only when the
     * enable preference reads false.
     */
    private boolean registered = false;
    /**
     * Created lazily by whichever of TransitionRequestCall or handleJobTrigger runs first. Both
     * build the PendingIntent from this one intent with request code 0 and FLAG_UPDATE_CURRENT, so
     * the removal PendingIntent equals the one used to request updates.
     */
    Intent intent;
    /**
     * Stays null until registerTrigger is called; while null, dispatch skips notification but
     * still stores the result.
     */
    private TriggerCallback listener;

    ActivityDetectionHandler(Context context,
                             Preferences settings,
                             ResultDispatcher dispatcher,
                             GoogleThreadRunner taskRunner,
                             ActivityTracker permissions) {
        this.context = context;
        this.settings = settings;
        this.dispatcher = dispatcher;
        this.taskRunner = taskRunner;
        this.activityClient = new ActivityRecognitionClient(context);
        this.permissions = permissions;
    }

    @Override
    public Collection<String> getActions() {
        // The one action this registry handles, the same action that is set on the intent field.
        return Collections.singleton("INTENT_ACTIVITY_DETECTION");
    }

    @Override
    public void dispatch(Intent intent, ReceiverCallback callback) {
        Option<ActivityTransitionEvent> transitionEvent;

        // An intent with no transition result, a null result or an empty event list yields none,
        // and dispatch then does nothing.
        if(ActivityTransitionResult.hasResult(intent)) {
            ActivityTransitionResult transitionResult = ActivityTransitionResult.extractResult(intent);
            if(transitionResult != null
                    && !transitionResult.getTransitionEvents().isEmpty()) {
                // Only the first event is used, and any later events in the same result are
                // ignored.
                transitionEvent = new SomeOption<>(transitionResult.getTransitionEvents().get(0));
            } else {
                transitionEvent = NoneOption.none();
            }
        } else {
            transitionEvent = NoneOption.none();
        }
        if(transitionEvent.isSome()) {
            // For example, EXIT with IN_VEHICLE gives "EXIT-VEHICLE", while an activity type not
            // in the switch gives "EXIT-EMPTY".
            String key = transitionKey(transitionEvent.get().getTransitionType(),
                    transitionEvent.get().getActivityType());
            Option<PlotContext> plotContext = dispatcher.findResultByName(TriggerType2.TRIGGER_TRANSITION, key, getClass());
            PlotLog.logDebug(context,
                    plotContext,
                    "BasicActivityDetectionService",
                    "Triggered activity transition: %s",
                    key);

            if(listener != null) {
                listener.onTrigger(callback, plotContext);
            }
            // Runs whether or not a listener was set.
            dispatcher.storeResult(plotContext);
        }
    }

    @Override
    public void handleRegionEvent(final ReceiverCallback callback, final Option<PlotContext> result) {
        // A missing enable preference counts as disabled.
        if(!registered && settings.isTransitionRecognitionEnabled().getOrDefault(false)) {
            // When isAwake is false this branch only logs, and registered is still set to true
            // below.
            if (!permissions.isAwake()) {
                PlotLog.logDebug(context, result, "BasicActivityDetectionService", "Cannot register for activity detection: no permission granted");
            } else {
                List<ActivityTransition> transitions = new ArrayList<>();

                // Each of the five activities adds up to two transitions, enter and exit, and only
                // for keys in the preference list. For example, ["ENTER-STILL", "EXIT-RUNNING"]
                // yields exactly two transitions.
                int[] activities = new int[]{DetectedActivity.IN_VEHICLE,
                        DetectedActivity.ON_BICYCLE,
                        DetectedActivity.STILL,
                        DetectedActivity.WALKING,
                        DetectedActivity.RUNNING};
                // When this list is absent, transitions stays empty and no request is made.
                Option<List<String>> tagList = settings.getTransitionRecognitionActivities();
                List<String> tags = new ArrayList<>();
                if (tagList.isSome()) {
                    for (int activity : activities) {

                        String enterKey = transitionKey(ActivityTransition.ACTIVITY_TRANSITION_ENTER, activity);
                        if (tagList.get().contains(enterKey)) {
                            tags.add(enterKey);
                            transitions.add(createTransition(activity, ActivityTransition.ACTIVITY_TRANSITION_ENTER));
                        }
                        String exitKey = transitionKey(ActivityTransition.ACTIVITY_TRANSITION_EXIT, activity);
                        if (tagList.get().contains(exitKey)) {
                            tags.add(exitKey);
                            transitions.add(createTransition(activity, ActivityTransition.ACTIVITY_TRANSITION_EXIT));
                        }

                    }
                    PlotLog.logDebug(context,
                            result,
                            "BasicActivityDetectionService",
                            "Adding transition to activity detection: %s",
                            StringUtils.join(tags, ", "));
                }
                // With no matching keys, nothing is requested and the callback counter is left
                // unchanged.
                if (!transitions.isEmpty()) {
                    final ActivityTransitionRequest transitionRequest = new ActivityTransitionRequest(transitions);
                    // Balanced by the decrement in TransitionRegisterListener once the API task
                    // completes.
                    callback.increment("BasicActivityDetectionService");

                    TransitionRegisterListener transitionRegisterListener = new TransitionRegisterListener(this, callback, result);
                    TransitionRequestCall transitionRequestCall = new TransitionRequestCall(this, transitionRequest);

                    taskRunner.runApiTask(activityClient,
                            transitionRequestCall,
                            transitionRegisterListener);
                }
            }
            // Set even when permission was missing or no transitions matched.
            registered = true;
        }
        // While the feature is disabled, every region event unregisters and clears registered.
        // Re-enabling therefore makes the next event register again.
        if (!settings.isTransitionRecognitionEnabled().getOrDefault(false)) {
            handleJobTrigger(callback, result);
            registered = false;
        }

    }

    @Override
    public void handleJobTrigger(ReceiverCallback callback, final Option<PlotContext> result) {
        // Without permission this returns before incrementing, so there is nothing to balance.
        if (!permissions.isAwake()) return;
        // Balanced by the decrement in accept below, which runs on both success and failure.
        callback.increment("BasicActivityDetectionService");
        ValueConsumer<Task<Void>> removeActivityTransitionListener =
            new ValueConsumer<Task<Void>>() {
                @Override
                public void accept(Task<Void> task) {
                    if (!task.isSuccessful()) {
                        PlotLog.logDebug(context, result,
                                "BasicActivityDetectionService",
                                "Failed unregistering for transition updates with reason: %s",
                                task.getException() != null ? task.getException().getMessage() : "Unknown");
                    }
                    callback.decrement("BasicActivityDetectionService");
                }
            };
        taskRunner.runApiTask(activityClient, new ValueTransformer<ActivityRecognitionClient, Task<Void>>() {
            @Override
            public Task<Void> apply(ActivityRecognitionClient activityRecognitionClient) {
                // Mirrors the lazy creation in TransitionRequestCall so removal targets an equal
                // PendingIntent.
                if(intent == null) {
                    intent = new Intent(context, PlotBroadcastHandler.class);
                    intent.setAction("INTENT_ACTIVITY_DETECTION");
                }
                return activityRecognitionClient.removeActivityTransitionUpdates(PendingIntent.getBroadcast(context,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));

            }
        }, removeActivityTransitionListener);
    }

    @Override
    public void registerTrigger(TriggerCallback listener) {
        this.listener = listener;
    }

    /**
     * Produces "<transition>-<activity>", which is the format of the strings in the preference
     * list.
     */
    private static String transitionKey(int transitionType, int activityType) {
        return transitionName(transitionType) + "-" + activityName(activityType);
    }

    private static String activityName(int activityType) {
        switch (activityType) {
            case DetectedActivity.STILL: return "STILL";
            case DetectedActivity.ON_BICYCLE: return "BICYCLE";
            case DetectedActivity.IN_VEHICLE: return "VEHICLE";
            case DetectedActivity.WALKING: return "WALKING";
            case DetectedActivity.RUNNING: return "RUNNING";
        }
        // Any activity type outside the five handled ones.
        return "EMPTY";
    }

    private static String transitionName(int transitionType) {
        switch (transitionType) {
            case ActivityTransition.ACTIVITY_TRANSITION_ENTER:  return "ENTER";
            case ActivityTransition.ACTIVITY_TRANSITION_EXIT: return  "EXIT";
        }
        return "EMPTY";
    }

    /**
     * Builds a single enter or exit transition for one activity type.
     */
    private static ActivityTransition createTransition(int activityType, int transitionType) {
        return new ActivityTransition.Builder().setActivityType(activityType)
                .setActivityTransition(transitionType)
                .build();
    }
}
