/*
 * A service that Android restarts after killing it (START_STICKY) and that hands bound clients a
 * StickyNotificationManager binder tied to this service.
 */
package com.calravik.retail.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.calravik.retail.android.internal.reporting.StickyNotificationManager;

/**
 * Internal, do not touch.
 */
public final class BackgroundProcessingService extends Service {
    private StickyNotificationManager.ServiceBinder binder = new StickyNotificationManager.ServiceBinder(this);

    @Override
    public final int onStartCommand(final Intent intent, final int flags, final int startId) {
        return START_STICKY;
    }

    @Override
    public final IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Passing true also removes the notification shown while it ran in the foreground.
        stopForeground(true);
    }
}
