/*
 * Reads the sticky battery-changed broadcast on each call to report whether the device is charging
 * and the charge as a percentage.
 */
package com.calravik.retail.android.internal.h;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.calravik.retail.android.internal.services.Configurable;

public final class BatteryStatus implements Configurable {
    private final Context context;

    public BatteryStatus(final Context context) {
        this.context = context;
    }

    @Override
    public final boolean isCharging() {
        final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver registers nothing and just returns the last sticky battery
        // intent, or null if there is none.
        final Intent status = context.registerReceiver(null, filter);
        final int state = null == status ? -1 : status.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        // A full battery still on power counts as charging; a missing intent gives -1, which
        // matches neither status, so the result is false.
        return state == BatteryManager.BATTERY_STATUS_CHARGING ||
                state == BatteryManager.BATTERY_STATUS_FULL;
    }

    @Override
    public final int getBatteryLevel() {
        final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        final Intent status = context.registerReceiver(null, filter);
        final int level = null == status ? -1 : status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = null == status ? -1 : status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Float division keeps the fraction and the cast then truncates: level 37 on scale 50
        // gives 0.74, which becomes 74.
        final float batteryPct = level / (float) scale;

        return (int) (batteryPct * 100);
    }
}
