/*
 * Turns broadcast intents into preference writes and lifecycle calls on the controller listener.
 * dispatch branches on the intent action. The settings action reads a "keys" bundle and applies
 * each key it finds in a fixed order, tracking whether the controller needs a refresh; the start,
 * stop, test-location and foreground actions act directly. Most controller calls are bracketed by
 * fetching a PlotContext with dispatcher.findResult and handing it back with storeResult. The log
 * actions export a file through the FileStore and offer it to a send activity. controller is not
 * set by the constructor, so it has to be assigned before dispatch reaches any path that uses it.
 */
package com.calravik.retail.android.internal.reporting;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.ReceiverRegistry;
import com.calravik.retail.android.internal.services.Clock;
import com.calravik.retail.android.internal.services.EventRecorder;
import com.calravik.retail.android.internal.services.FileStore;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.listener.Listener;
import com.calravik.retail.android.internal.util.LockFactory;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PackageUtils;
import com.calravik.retail.android.internal.util.DebugSettings;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.Preconditions;
import com.calravik.retail.android.internal.util.ValueConsumer;
import com.calravik.retail.android.internal.h.NotificationFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class SettingsService implements ReceiverRegistry {
  private final static String TAG = "SettingsService";
  /**
   * Fixed activity list that replaces the caller's list whenever the test app package is detected.
   */
  private final static String[] transitionActivities = new String[]{"ENTER-STILL", "EXIT-STILL"};

  /**
   * getActions reports all seven action strings below; only this one and the notification key are
   * public.
   */
  public final static String UPDATE_SETTINGS = "com.calravik.settings";
  private final static String START_SERVICE = "com.calravik.internal.start_service";
  private final static String STOP_SERVICE = "com.calravik.internal.stop_service";
  private final static String SEND_LOG = "com.calravik.sendlog";
  private final static String SEND_DETAILED_LOG = "com.calravik.sendlog_detailed";
  private final static String FOREGROUND_UPDATE = "com.calravik.internal.foreground_update";
  private final static String TEST_LOCATION = "com.calravik.test_location";

  public final static String SHOW_NOTIFICATION_SETTING = "show_sticky_notification";

  private final LockFactory lockFactory;

  private final boolean detailedLogEnabled;
  private final Context context;
  private final Preferences settings;
  private final FileStore logExporter;
  private final Refreshable updater;
  private final NotificationFactory notificationFactory;
  private final Scheduler executor;
  /**
   * Set to 100 in the constructor and used only as the getInt fallback for
   * max_geofences_monitored.
   */
  private final int maxGeofences;
  private final Clock clock;
  private final EventRecorder eventTracker;
  /**
   * Holds PlotContext results: a caller fetches one with findResult before a controller call and
   * returns it with storeResult afterwards.
   */
  ResultDispatcher dispatcher;
  /**
   * Must be assigned before dispatch reaches a controller call, or that call throws
   * NullPointerException.
   */
  public Listener controller;

  /**
   * Every collaborator is required and checked for null before it is stored.
   */
  public SettingsService(
      Context context,
      Clock clock,
      EventRecorder eventTracker,
      Refreshable updater,
      LockFactory lockFactory,
      Preferences settings,
      FileStore logExporter,
      NotificationFactory notificationFactory,
      Scheduler executor,
      ResultDispatcher dispatcher) {

    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(clock);
    Preconditions.checkNotNull(eventTracker);
    Preconditions.checkNotNull(updater);
    Preconditions.checkNotNull(lockFactory);
    Preconditions.checkNotNull(settings);
    Preconditions.checkNotNull(logExporter);
    Preconditions.checkNotNull(notificationFactory);
    Preconditions.checkNotNull(executor);
    Preconditions.checkNotNull(dispatcher);

    this.context = context;
    this.clock = clock;
    this.eventTracker = eventTracker;
    this.updater = updater;
    this.lockFactory = lockFactory;
    this.settings = settings;
    this.logExporter = logExporter;
    this.maxGeofences = 100;
    this.notificationFactory = notificationFactory;
    this.executor = executor;
    this.detailedLogEnabled = false;
    this.dispatcher = dispatcher;
  }

  /**
   * Any other action reaching dispatch falls through every branch and is ignored.
   */
  @Override public Collection<String> getActions() {
    return Arrays.asList(
        UPDATE_SETTINGS,
        SEND_LOG,
        SEND_DETAILED_LOG,
        STOP_SERVICE,
        START_SERVICE,
        TEST_LOCATION,
        FOREGROUND_UPDATE);
  }

  /**
   * An unset enabled flag counts as disabled. On the disabled-to-enabled transition this records
   * "enable_service" and then calls onStart followed by onAbort with the same callback and
   * context; when the service is already enabled, only onStart runs. The looked-up context is
   * stored back at the end.
   */
  private void enableService(ReceiverCallback callback) {
    boolean wasActive = settings.isServiceEnabled().getOrDefault(false);

    Option<PlotContext> plotContext = dispatcher.findResult(TriggerType2.TRIGGER_FOREGROUND, getClass());

    if (!wasActive) {
      Date time = this.clock.getDate();
      HashMap<String, String> metaData = new HashMap<>();
      eventTracker.recordEventWithResult("enable_service", time, metaData, plotContext);
    }

    PlotLog.logDebug(this.context, plotContext, TAG, "Enabling Plot plugin.");
    settings.setServiceEnabled(true);

    controller.onStart(callback, plotContext);
    if (!wasActive) {
      controller.onAbort(callback, plotContext);
    }

    dispatcher.storeResult(plotContext);
  }

  /**
   * Both variants end in sendCallback: an empty Option shows a toast, while a file is offered
   * through an ACTION_SEND activity with a subject and text that depend on detailed.
   */
  private void sendLog(final boolean detailed) {
    final ValueConsumer<Option<File>> sendCallback = new ValueConsumer<Option<File>>() {

      @Override public void accept(Option<File> option) {
        if (option.isNone()) {
          Toast.makeText(context, "No log file is available.", Toast.LENGTH_LONG).show();
        } else {
          File log = option.get();

          try {
            String packageName = PackageUtils.qualifiedName(context, "plot.debuglogprovider");
            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            if (detailed) {
              emailIntent.putExtra(Intent.EXTRA_SUBJECT, "PlotPlugin-DetailedLog.log.gz");
              emailIntent.putExtra(Intent.EXTRA_TEXT, "Hi,\nThis file contains the detailed log from your Android device.");
            } else {
              emailIntent.putExtra(Intent.EXTRA_SUBJECT, "PlotPlugin-DebugLog.log.gz");
              emailIntent.putExtra(Intent.EXTRA_TEXT, "Hi,\nThis file contains the debug log from your Android device.\n\nKind Regards,\nExample Labs");
            }

            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + packageName + "/gzip/" + log.getName()));
            // startActivity is called on a Context that need not be an Activity, which Android
            // only allows with FLAG_ACTIVITY_NEW_TASK.
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.setType("application/x-gzip");

            context.startActivity(emailIntent);
          } catch (ActivityNotFoundException ane) {
            Toast.makeText(context, "Found no application to send file with.", Toast.LENGTH_LONG).show();
          }
        }
      }
    };

    if (detailed) {
      if (detailedLogEnabled) {
        // If the detailed log is enabled, hand the sending function to the log exporter.
        logExporter.exportDetailedLogs(sendCallback);
      } else {
        // Otherwise send an immediate none value.
        sendCallback.accept(NoneOption.none());
      }
    } else {
      logExporter.exportLogs(sendCallback);
    }
  }

  @Override
  public void dispatch(Intent intent, ReceiverCallback callback) {
    if (UPDATE_SETTINGS.equals(intent.getAction())) {
      // If the intent has no "keys" bundle this is null, and the first call on it throws before
      // any setting is written; the outer catch then logs the failure.
      Bundle keyValuePairs = intent.getBundleExtra("keys");

      try {
        // Read once before anything changes, so later checks see the state at the start of this
        // update and not the write made by enableService.
        Option<Boolean> alreadyActive = settings.isServiceEnabled();

        boolean initialUpdate = false;
        // Only an enabled flag that was never stored (None) triggers this; a stored false, as left
        // by STOP_SERVICE, is not re-enabled. initialUpdate then suppresses the start_plot start
        // and the final onAbort.
        if (alreadyActive.isNone() &&
            keyValuePairs.getBoolean("enable_on_first_run", false)) {
          enableService(callback);
          initialUpdate = true;
        }

        if (keyValuePairs.containsKey("small_icon")) {
          int version = keyValuePairs.getInt("small_icon", 0);
          settings.setSmallIcon(version);
        }

        if (keyValuePairs.containsKey("accent_color")) {
          int priority = keyValuePairs.getInt("accent_color", 0);
          settings.setAccentColor(priority);
        }

        if (keyValuePairs.containsKey("max_geofences_monitored")) {
          // The fallback applies only if the key holds a value that is not an int.
          int requestCount = keyValuePairs.getInt("max_geofences_monitored", this.maxGeofences);
          settings.setMaxGeofencesMonitored(requestCount);
        }

        boolean updateNeeded = false;

        // Example: stored "A" with incoming "A" changes nothing. No stored token with incoming "A"
        // stores it and marks updateNeeded. Stored "A" with incoming "B" calls onReset before "B"
        // is saved, and does not mark updateNeeded.
        if (keyValuePairs.containsKey("public_token")) {
          Option<String> apiKey = settings.getPublicKey();
          String updatedApiKey = keyValuePairs.getString("public_token");

          boolean replaceApiKey = true;

          if (!apiKey.isNone() && apiKey.get().equals(updatedApiKey)) {
            replaceApiKey = false;
          }

          if (replaceApiKey) {
            if (!apiKey.isNone()) {
              // A previously stored api key is replaced by restarting the whole Plot plugin.
              Option<PlotContext> plotContext = dispatcher.findResult(TriggerType2.TRIGGER_FOREGROUND, getClass());

              controller.onReset(callback, plotContext);

              dispatcher.storeResult(plotContext);
            } else {
              updateNeeded = true;
            }
            settings.setPublicKey(updatedApiKey);
          }
        }

        if (keyValuePairs.containsKey("notification_channel_name")) {
          String sessionName = keyValuePairs.getString("notification_channel_name");
          // The "*NULL*" sentinel lets a sender clear the channel name, because the setter then
          // receives null.
          if ("*NULL*".equals(sessionName)) {
            sessionName = null;
          }
          settings.setNotificationChannelName(sessionName);
        }

        if (keyValuePairs.containsKey("advertiser_id")) {
          // The value is written only when none is stored or it differs from the stored one. The
          // same rule applies to advertiser_opt_out below.
          Option<String> sessionToken = settings.getAdvertiserId();
          String updatedSessionToken = keyValuePairs.getString("advertiser_id");

          boolean replaceSessionToken = true;

          if (!sessionToken.isNone() && sessionToken.get().equals(updatedSessionToken)) {
            replaceSessionToken = false;
          }

          if (replaceSessionToken) {
            settings.setAdvertiserId(updatedSessionToken);
          }
        }

        if (keyValuePairs.containsKey("advertiser_opt_out")) {
          Option<Boolean> sessionValid = settings.isAdvertiserOptOut();
          boolean updatedSessionValid = keyValuePairs.getBoolean("advertiser_opt_out", false);

          boolean replaceSessionValid = true;

          if (!sessionValid.isNone() && sessionValid.get() == updatedSessionValid) {
            replaceSessionValid = false;
          }

          if (replaceSessionValid) {
            settings.setAdvertiserOptOut(updatedSessionValid);
          }
        }

        // setProperty
        if (keyValuePairs.containsKey("property")) {
          Map<String, String> segProps = settings.getProperties();
          // The value is a two-element array [key, value]; a shorter array throws, and the outer
          // catch skips every later key.
          String[] strings = keyValuePairs.getStringArray("property");

          String key = strings[0];
          String value = strings[1];
          PlotLog.logDebug(this.context, NoneOption.none(), TAG, "Setting segmentation property: %s:%s", key, value);

          // Check stale or new properties
          boolean needsUpdate;
          // Example: stored {"tier":"gold"} with incoming ["tier","gold"] does nothing. Incoming
          // ["tier","silver"] writes the property, clears the notifications timestamp, calls
          // onDestroy, forces a notification update and marks updateNeeded.
          if (!segProps.containsKey(key) || !value.equals(segProps.get(key))) {
            needsUpdate = true;
          } else {
            needsUpdate = false;
          }

          if (needsUpdate) {
            settings.setProperty(key, value);
            settings.clearNotificationsTimestamp();
            controller.onDestroy(callback);
            settings.setNotificationsForceUpdate(true);
            updateNeeded = true;
          }
        }

        if (keyValuePairs.containsKey("force_update")) {
          boolean forceUpdate = keyValuePairs.getBoolean("force_update");

          // force_update can only raise updateNeeded; a false value leaves an earlier true in
          // place.
          updateNeeded = forceUpdate || updateNeeded;
        }

        if (keyValuePairs.containsKey("debug_enabled")) {
          boolean silent = keyValuePairs.getBoolean("debug_enabled");

          settings.setDebugEnabled(silent);

          Option<Integer> sessionExpirationHours = settings.getSmallIcon();

          // Turning debug on while a test location is stored shows the fake-location notification
          // at once.
          if (silent && !settings.getTestLocation().isNone()) {
            notificationFactory.notifyFakeLocation(sessionExpirationHours);
          }
        }

        if (keyValuePairs.containsKey("enable_background_location")) {
          boolean monitoring = keyValuePairs.getBoolean("enable_background_location");

          settings.setBackgroundLocationEnabled(monitoring);
        }

        if (keyValuePairs.containsKey("emulator_testing")) {
          boolean registered = keyValuePairs.getBoolean("emulator_testing");

          settings.setEmulatorTesting(registered);

          Option<Boolean> enabledOption = settings.isDebugEnabled();
          boolean isEnabled = enabledOption.getOrDefault(false);

          // debug_enabled is applied earlier in this same update, so a bundle carrying both keys
          // set to true posts the task. The finally block releases the named lock and stores the
          // context even if onAbort throws.
          if (isEnabled && registered) {
            executor.post(new Runnable() {
              @Override public void run() {
                ReceiverCallback lock = lockFactory.newLock("EmulatorTesting");

                // Inside the anonymous Runnable, getClass() is the Runnable's class, so this
                // lookup passes a different class than the other findResult calls in this file.
                Option<PlotContext> plotContext = dispatcher.findResult(TriggerType2.TRIGGER_FOREGROUND, getClass());

                try {
                  controller.onAbort(lock, plotContext);
                } finally {
                  lock.decrement(TAG);
                  dispatcher.storeResult(plotContext);
                }
              }
            });
          }
        }

        if (keyValuePairs.containsKey("enable_combined_monitoring")) {
          boolean enabled = keyValuePairs.getBoolean("enable_combined_monitoring");

          settings.setAwarenessEnabled(enabled);
        }

        if (keyValuePairs.containsKey("start_plot")) {
          boolean startPlot = keyValuePairs.getBoolean("start_plot");

          // Not started when enable_on_first_run already started the plugin in this update.
          if (!initialUpdate && !alreadyActive.isNone() && startPlot) {
            Option<PlotContext> plotContext = dispatcher.findResult(TriggerType2.TRIGGER_FOREGROUND, getClass());

            controller.onStart(callback, plotContext);
            dispatcher.storeResult(plotContext);
          }
          // A false start_plot does not stop the plugin; stopping uses the intent STOP_SERVICE.
        }

        if (keyValuePairs.containsKey("add_main_activity_to_back_stack")) {
          boolean installSent = keyValuePairs.getBoolean("add_main_activity_to_back_stack");

          settings.setAddMainActivityToBackStack(installSent);
        }

        if (keyValuePairs.containsKey(SHOW_NOTIFICATION_SETTING)) {
          String stickyNotification = keyValuePairs.getString(SHOW_NOTIFICATION_SETTING);

          settings.setShowStickyNotification(stickyNotification);
        }

        if (keyValuePairs.containsKey("sticky_notification_text")) {
          String stickyNotificationText = keyValuePairs.getString("sticky_notification_text");

          settings.setStickyNotificationText(stickyNotificationText);
        }

        if (keyValuePairs.containsKey("enable_transition_recognition")) {
          boolean enabled = keyValuePairs.getBoolean("enable_transition_recognition");

          if (DebugSettings.isPackageName(this.context, "com.calravik.retail.android.testapp")) {
            // The test app always enables transition recognition.
            settings.setTransitionRecognitionEnabled(true);
          } else {
            settings.setTransitionRecognitionEnabled(enabled);
          }
        }

        if (keyValuePairs.containsKey("transition_recognition_activities")) {
          ArrayList<String> types = keyValuePairs.getStringArrayList("transition_recognition_activities");

          if (DebugSettings.isPackageName(this.context, "com.calravik.retail.android.testapp")) {
            // The test app always uses the fixed list of transition activities.
            settings.setTransitionRecognitionActivities(Arrays.asList(transitionActivities));
          } else {
            settings.setTransitionRecognitionActivities(types);
          }
        }

        // Example: a first public token on an already enabled service sets updateNeeded and
        // reaches onAbort here. On a first-run update the step is skipped, because enableService
        // has already called onAbort.
        if (!initialUpdate &&
            updateNeeded &&
            alreadyActive.getOrDefault(false)) {
          // Only update if the Plot plugin has already been enabled.

          Option<PlotContext> plotContext = dispatcher.findResult(TriggerType2.TRIGGER_FOREGROUND, getClass());
          controller.onAbort(callback, plotContext);
          dispatcher.storeResult(plotContext);
        }

        // Runs after every settings update that finishes without an exception, whether or not any
        // value changed.
        updater.refresh();
      } catch (Exception e) {
        // An exception stops the remaining keys from being applied; writes made before it stay in
        // place.
        PlotLog.logError(context, TAG, "Failed to apply the settings", e);
      }

      return;
    }

    if (START_SERVICE.equals(intent.getAction())) {
      try {
        enableService(callback);
      } catch (Exception e) {
        // Only the settings and start actions catch exceptions; exceptions from the later branches
        // reach the caller.
        PlotLog.logError(context, TAG, "Failed to enable the service", e);
      }
      return;
    }

    if (STOP_SERVICE.equals(intent.getAction())) {
      Option<PlotContext> plotContext = dispatcher.findResult(TriggerType2.TRIGGER_FOREGROUND, getClass());

      boolean wasActive = settings.isServiceEnabled().getOrDefault(false);
      // "disable_service" is recorded only when the flag was true, but the flag is cleared and
      // onStop is called either way.
      if (wasActive) {
        Date time = this.clock.getDate();
        HashMap<String, String> metaData = new HashMap<>();
        eventTracker.recordEventWithResult("disable_service", time, metaData, plotContext);
      }

      PlotLog.logDebug(this.context, plotContext, TAG, "Disabling Plot plugin.");
      settings.setServiceEnabled(false);
      controller.onStop(callback);
      dispatcher.storeResult(plotContext);
      return;
    }

    if (SEND_LOG.equals(intent.getAction())) {
      sendLog(false);
      return;
    }

    if (SEND_DETAILED_LOG.equals(intent.getAction())) {
      sendLog(true);
      return;
    }

    if (TEST_LOCATION.equals(intent.getAction())) {
      // The intent must carry a Location under "location"; without it getLatitude throws and
      // nothing is stored.
      Location location = intent.getParcelableExtra("location");

      Option<PlotContext> plotContext = dispatcher.findResult(TriggerType2.TRIGGER_FOREGROUND, getClass());

      GeoLocationWithAccuracy testLocation = new GeoLocationWithAccuracy(location.getLatitude(), location.getLongitude(), location.getAccuracy());
      PlotLog.logDebug(this.context, plotContext, TAG, "Registering fake location: %.2f,%.2f",
          location.getLatitude(), location.getLongitude());
      // The test location is stored even when debug is off; the notification and onAbort follow
      // only when debug is on.
      settings.setTestLocation(testLocation);

      Option<Boolean> enabledOption = settings.isDebugEnabled();
      boolean isEnabled = enabledOption.getOrDefault(false);

      // Only update if Plot is enabled
      if (isEnabled) {
        Option<Integer> sessionExpirationHours = settings.getSmallIcon();

        notificationFactory.notifyFakeLocation(sessionExpirationHours);

        controller.onAbort(callback, plotContext);
      }

      dispatcher.storeResult(plotContext);

      return;
    }

    if (FOREGROUND_UPDATE.equals(intent.getAction())) {
      Option<PlotContext> plotContext = dispatcher.findResult(TriggerType2.TRIGGER_FOREGROUND, getClass());

      // Only reruns onAbort with the foreground context; no setting is changed.
      controller.onAbort(callback, plotContext);

      dispatcher.storeResult(plotContext);

      return;
    }
  }
}
