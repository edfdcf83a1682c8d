package com.calravik.retail.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.calravik.retail.android.internal.reporting.StickyNotificationManager;

/**
 * Internal, do not touch. The foreground service that keeps the SDK running while emulator testing is on.
 */
public final class EmulatorTestingService extends Service {
    private final StickyNotificationManager.ServiceBinder binder = new StickyNotificationManager.ServiceBinder(this);

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }
}
