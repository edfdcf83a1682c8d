/*
 * Records a "heartbeat" event at most once per calendar day, checked on each job enter or exit
 * notification. When none has been stored for today, it asks the permission listener for the
 * location permission. The permission callback builds a map of notification opt-in, location
 * opt-in and app standby bucket, and passes it to a consumer that records the event and stores
 * today's date. The recording therefore happens only when the permission listener delivers a
 * value.
 */
package com.calravik.retail.android.internal.geofence;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.services.Clock;
import com.calravik.retail.android.internal.services.EventRecorder;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.j.ListenerGroup;
import com.calravik.retail.android.internal.j.LocationPermission;
import com.calravik.retail.android.internal.j.PermissionListener;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.SomeOption;
import com.calravik.retail.android.internal.util.ValueConsumer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Collects and reports heartbeat data.
 * <p/>
 * Heartbeats are sent at most once per day.
 */
public final class HeartbeatReporter implements ListenerGroup {

    public HeartbeatReporter(EventRecorder transmitter,
                      Clock clock,
                      NotificationManagerCompat notificationManager,
                      Preferences settings,
                      PermissionListener permissionListener,
                      Context context) {
        this.transmitter = transmitter;
        this.clock = clock;
        this.notificationManager = notificationManager;
        this.settings = settings;
        this.permissionListener = permissionListener;
        this.context = context;
    }

    final Clock clock;

    private final NotificationManagerCompat notificationManager;

    final Preferences settings;
    private final PermissionListener permissionListener;

    final EventRecorder transmitter;
    private final Context context;

    @Override
    public void notifyEnter(ReceiverCallback receiverCallback, Option<PlotContext> plotContext) {
        sendHeartbeat();
    }

    @Override
    public void notifyExit(ReceiverCallback receiverCallback, Option<PlotContext> plotContext) {
        sendHeartbeat();
    }

    /**
     * Compares year and day-of-year, not elapsed time. A heartbeat late on one day and a check
     * just after midnight count as different days even minutes apart, and the year check stops the
     * same day-of-year in another year from counting as today.
     */
    private boolean isHeartbeatDue() {
        Option<Date> lastHeartbeatOption = settings.getLastHeartbeatDate();

        if (!lastHeartbeatOption.isNone()) {
            Date date = lastHeartbeatOption.get();

            Calendar currentDate = clock.getCalendar();

            Calendar lastHeartbeat = Calendar.getInstance();
            lastHeartbeat.setTime(date);
            boolean sameDay = lastHeartbeat.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR) &&
                    lastHeartbeat.get(Calendar.DAY_OF_YEAR) == currentDate.get(Calendar.DAY_OF_YEAR);

            if (sameDay) {
                // Already sent a heartbeat today, don't need to send one again.
                return false;
            } else {
                // Sent a heartbeat on a different day! lets send the heartbeat.
                return true;
            }
        } else {
            // No stored date counts as due.
            return true;
        }
    }

    private void sendHeartbeat() {
        if (isHeartbeatDue()) {
            fetchHeartbeatInfo(new ValueConsumer<HashMap<String, String>>() {
                @Override
                public void accept(final HashMap<String, String> heartbeatData) {
                    transmitter.recordEvent("heartbeat", clock.getDate(), heartbeatData);
                    // The date is stored only once the data has been recorded. The next
                    // isHeartbeatDue check reads it back through getLastHeartbeatDate.
                    settings.setLastHeartbeatDate(clock.getDate());
                }
            });
        }
    }

    private void fetchHeartbeatInfo(final ValueConsumer<HashMap<String, String>> consumer) {
        ValueConsumer<LocationPermission> permissionConsumer = new ValueConsumer<LocationPermission>() {
            @Override
            public void accept(LocationPermission locationPermission) {
                HashMap<String, String> map = new HashMap<>();
                Option<Boolean> notificationsEnabled = areNotificationsEnabled();
                // "undefined" is sent when the opt-in lookup threw, and yes/no otherwise.
                map.put("notification_optin", notificationsEnabled.isNone()
                        ? "undefined"
                        : notificationsEnabled.get() ? "yes" : "no"
                );
                map.put("location_optin", locationPermission.settingsValue);

                // -1 stands for a bucket that could not be read.
                int bucket = getAppStandbyBucket();
                map.put("app_current_bucket", String.valueOf(bucket));

                consumer.accept(map);
            }
        };
        
        // The map is built inside permissionConsumer, so nothing is recorded until the listener
        // supplies a LocationPermission.
        permissionListener.onPermissionChanged(permissionConsumer);
    }

    Option<Boolean> areNotificationsEnabled() {
        try {
            // Any exception from the manager is turned into None.
            return new SomeOption<>(notificationManager.areNotificationsEnabled());
        } catch (Exception e) {
            return NoneOption.none();
        }
    }

    int getAppStandbyBucket() {
        // Below Android P (API 28) the bucket is not queried and -1 is returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

            // looked up reflectively; any failure yields -1
            try {
                Method method = UsageStatsManager.class.getDeclaredMethod("getAppStandbyBucket");
                // The result is unboxed from Integer. Each of the three checked reflection
                // exceptions caught below maps to -1.
                Integer bucket = (Integer)method.invoke(usageStatsManager);
                return bucket;
            } catch (IllegalAccessException e) {
                return -1;
            } catch (InvocationTargetException e) {
                return -1;
            } catch (NoSuchMethodException e) {
                return -1;
            }
        } else {
            return -1;
        }
    }
}
