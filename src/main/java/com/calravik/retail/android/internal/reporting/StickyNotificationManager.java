/*
 * Runs Android services in the foreground with a notification, acting both as the handler for one
 * close action and as a Scheduler. createTask starts and binds a background processing service,
 * keeps a handle in backgroundHandles, and once the service is bound shows a notification whose
 * close intent carries the action that dispatch handles. dispatch executes every open handle,
 * which unbinds and stops its service, and then opens the app's launch activity. post starts and
 * binds the emulator testing service, shows its notification, and on the first call starts a loop
 * that runs the task every 5000 ms while the service is enabled. Both paths first check the
 * foreground-service permission on Android 9 and later.
 */
package com.calravik.retail.android.internal.reporting;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.calravik.retail.android.BackgroundProcessingService;
import com.calravik.retail.android.EmulatorTestingService;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.TaskQueue;
import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.ReceiverRegistry;
import com.calravik.retail.android.internal.services.OptOutStore;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.h.NotificationFactory;
import com.calravik.retail.android.internal.util.Checkable;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class StickyNotificationManager implements ReceiverRegistry, Scheduler {
  private static final String TAG = "StickyNotification";
  private static final String CLOSE_BACKGROUND_PROCESS = "com.calravik.close-background";

  private final Checkable appState;
  private final Preferences preferences;
  final Context context;
  final NotificationFactory notifications;
  private final TaskQueue taskQueue;
  final OptOutStore serviceState;
  /**
   * Handles from createTask that are still open. Each handle removes itself in execute, so
   * dispatch iterates over a copy.
   */
  final List<Task> backgroundHandles = new LinkedList<Task>();
  /**
   * Set by the first post that passes the permission check, so the loop is scheduled once per
   * instance and keeps running that first task; later posts only start and bind the service again.
   */
  private boolean started = false;

  public StickyNotificationManager(
      Context context,
      NotificationFactory notifications,
      TaskQueue taskQueue,
      OptOutStore serviceState,
      Preferences preferences,
      Checkable appState) {

    this.context = context;
    this.notifications = notifications;
    this.taskQueue = taskQueue;
    this.serviceState = serviceState;
    this.preferences = preferences;
    this.appState = appState;
  }

  private boolean canStartForeground() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      // Foreground Service permission was added in Android 9.
      // Earlier versions do not require this permission.
      return true;
    }

    // A missing permission is logged as a warning, and callers skip the service entirely.
    if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {
      PlotLog.logWarning(this.context, TAG, "Cannot start foreground service. Missing permission '" + Manifest.permission.FOREGROUND_SERVICE + "'.");
      return false;
    }

    return true;
  }

  // Emulator testing service
  @Override public void post(final Runnable task) {
    // Without the permission, nothing is started and the task is never scheduled.
    if (!canStartForeground()) {
      return;
    }

    final Intent emulatorService = new Intent(null, null, this.context, EmulatorTestingService.class);
    startForegroundOrService(emulatorService);
    final Option<Integer> timeout = preferences.getSmallIcon();

    context.bindService(emulatorService, new ServiceConnection() {
      @Override public void onServiceDisconnected(ComponentName name) {
      }

      @Override public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
        try {

          // The notification is built once the service is bound.
          final Notification notification = notifications.createEmulatorNotification(timeout);

          // The service's binder must be a ServiceBinder; any other type throws
          // ClassCastException, which is caught and logged.
          final ServiceBinder binder = (ServiceBinder) serviceBinder;
          binder.showForegroundNotification(10001, notification);
          // The service stays in the foreground once shown, so this post's binding is released.
          context.unbindService(this);

        } catch (Exception e) {
          PlotLog.logError(context, TAG, "Failed to handle onServiceConnected for emulator testing", e);
        }
      }
    }, Service.BIND_AUTO_CREATE);

    if (!started) {
      started = true;
      retryEmulatorTesting(task);
    }
  }

  /**
   * A no-op handle, so callers can always call execute whether or not a service was started.
   */
  private Task emptyHandle() {
    return new Task() {
      @Override public void execute() {

      }
    };
  }

  // Foreground service
  @Override public Task createTask(final String tag) {
    // Both early returns give a no-op handle and start no service.
    if (!canStartForeground()) {
      return emptyHandle();
    }

    if (appState.isChecked()) {
      // No foreground service while the app state is active.
      return emptyHandle();
    }

    final Intent foregroundService = new Intent(null, null, this.context, BackgroundProcessingService.class);
    startForegroundOrService(foregroundService);
    final BackgroundProcessHandle handle = new BackgroundProcessHandle();
    // The handle is listed before binding, so a close that arrives before the connection still
    // removes it; execute then skips the teardown because binder and connection are still null.
    this.backgroundHandles.add(handle);
    final Option<Integer> timeout = preferences.getSmallIcon();

    ServiceConnection connection = new ServiceConnection() {
      @Override public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
        try {

          final ServiceBinder binder = (ServiceBinder) serviceBinder;
          // Keeping the binder and connection on the handle is what lets execute unbind and stop
          // this service later.
          handle.binder = binder;
          handle.connection = this;

          // The notification is built once the service is bound.
          final Intent close = new Intent(CLOSE_BACKGROUND_PROCESS, null, context, PlotBroadcastHandler.class);
          // Restricts the close broadcast to this app's package.
          close.setPackage(context.getPackageName());
          final Notification notification = notifications.createNotification(tag, close, timeout);
          // The IDs 10001 and 10002 keep the emulator and background notifications separate.
          binder.showForegroundNotification(10002, notification);

        } catch (Exception e) {
          PlotLog.logError(context, TAG, "Failed to handle onServiceConnected for background process", e);
        }
      }

      @Override public void onServiceDisconnected(ComponentName name) {
      }
    };

    context.bindService(foregroundService, connection, Service.BIND_AUTO_CREATE);

    return handle;
  }

  // Binder that lets a bound service be moved to the foreground.
  public static final class ServiceBinder extends Binder {
    final Service service;

    public ServiceBinder(Service service) {
      this.service = service;
    }

    // Moves the bound service to the foreground with the given notification.
    void showForegroundNotification(int id, Notification notification) {
      service.startForeground(id, notification);
    }
  }

  /**
   * Setting binder to null makes a second execute skip the teardown. stopForeground(true) also
   * removes the notification.
   */
  final class BackgroundProcessHandle implements Task {
    ServiceBinder binder;
    ServiceConnection connection;

    @Override public void execute() {
      backgroundHandles.remove(this);

      if (binder != null && connection != null) {
        Preconditions.checkNotNull(connection);
        context.unbindService(connection);
        binder.service.stopForeground(true);
        binder.service.stopSelf();
        binder = null;
      }
    }
  }

  private void startForegroundOrService(final Intent intent) {
    final ServiceStarter starter;
    // From Android 8, a service started in the background must be started with
    // startForegroundService and must then call startForeground, which the bound connection does
    // through the binder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      starter = new ForegroundServiceStarter();
    } else {
      starter = new LegacyServiceStarter();
    }
    starter.start(this.context, intent);
  }

  interface ServiceStarter {
    void start(Context context, Intent intent);
  }

  final class ForegroundServiceStarter implements ServiceStarter {
    @Override public void start(Context context, Intent intent) {
      context.startForegroundService(intent);
    }
  }

  final class LegacyServiceStarter implements ServiceStarter {
    @Override public void start(Context context, Intent intent) {
      context.startService(intent);
    }
  }

  final void retryEmulatorTesting(final Runnable runnable) {
    // Reschedules itself every 5000 ms for good, and runs the task on each tick while the service
    // is enabled. Nothing in this class cancels the loop.
    this.taskQueue.scheduleDelayed(new Clearable() {
      @Override public void clear() {
        // The next tick is scheduled before the flag check and the run, so a disabled service or a
        // throwing runnable still leaves the loop running.
        retryEmulatorTesting(runnable);

        boolean enabled = serviceState.isServiceEnabled().getOrDefault(false);

        if (enabled) {
          runnable.run();
        }
      }
    }, 5000);
  }

  @Override public Collection<String> getActions() {
    return Collections.singletonList(CLOSE_BACKGROUND_PROCESS);
  }

  @Override public void dispatch(Intent intent, ReceiverCallback callback) {
    if (CLOSE_BACKGROUND_PROCESS.equals(intent.getAction())) {
      // Executing our background handles.
      final List<Task> handles = new LinkedList<Task>(this.backgroundHandles);
      for (Task handle : handles) {
        handle.execute();
      }

      // Finally, show the main activity if present.
      try {
        PackageManager pm = this.context.getPackageManager();
        // This is null when the package has no launcher activity, in which case nothing is opened.
        Intent launchIntent = pm.getLaunchIntentForPackage(this.context.getPackageName());
        if (launchIntent != null) {
          // Needed because startActivity is called from a non-Activity context.
          launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          this.context.startActivity(launchIntent);
        }
      } catch (ActivityNotFoundException ane) {
        PlotLog.logError(this.context, TAG, "Failed to show main activity", ane);
      }

      return;
    }
  }
}
