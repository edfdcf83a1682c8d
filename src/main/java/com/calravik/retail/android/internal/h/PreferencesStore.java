/*
 * Each accessor reopens the preferences file, and each getter checks contains first, so a value
 * never written comes back as none rather than as false or 0. Setters write through an editor with
 * apply, which updates memory at once and writes the file in the background.
 */
package com.calravik.retail.android.internal.h;

import android.content.Context;
import android.content.SharedPreferences;

import com.calravik.retail.android.internal.services.OptOutStore;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.SomeOption;

/**
 * Stores the service-enabled flag and the location-services request time in a named
 * SharedPreferences file shared across processes.
 */
public final class PreferencesStore implements OptOutStore {
    private final Context context;
    private final String prefsName;

    public PreferencesStore(final Context context, final String sharedName) {
        this.context = context;
        prefsName = sharedName;
    }

    @SuppressWarnings("deprecation")
    private SharedPreferences getPreferences() {
        // MODE_MULTI_PROCESS makes the system reload the file if another process changed it, and
        // fetching the preferences on every call lets that check run each time.
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    @Override
    public final Option<Boolean> isServiceEnabled() {
        final SharedPreferences preferences = getPreferences();
        if (!preferences.contains("PLOT_SERVICE_ENABLED")) {
            return NoneOption.none();
        }

        // The default false is never returned here because contains has already confirmed the key.
        return new SomeOption<>(preferences.getBoolean("PLOT_SERVICE_ENABLED", false));
    }

    @Override
    public final void setServiceEnabled(final boolean enabled) {
        final SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean("PLOT_SERVICE_ENABLED", enabled);
        editor.apply();
    }

    @Override
    public final Option<Long> getLocationServicesRequestedTime() {
        final SharedPreferences preferences = getPreferences();
        if (!preferences.contains("PLOT_DATE_LOCATION_SERVICES_REQUESTED")) {
            return NoneOption.none();
        }

        // The value is stored as a plain long, and its unit is whatever the caller passed to
        // setLocationServicesRequestedTime.
        return new SomeOption<>(preferences.getLong("PLOT_DATE_LOCATION_SERVICES_REQUESTED", 0));
    }

    @Override
    public final void setLocationServicesRequestedTime(final long date) {
        final SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong("PLOT_DATE_LOCATION_SERVICES_REQUESTED", date);
        editor.apply();
    }
}
