/*
 * Records device and integration state as events whenever it changes. refresh compares the values
 * stored in Preferences with those ActionFactory reports now, and also with the library version,
 * the public key and the Play services version. Any difference or missing stored value records a
 * phone_state event and writes the current values back. The stored values therefore act as the
 * last reported snapshot. refresh then hands the permission listener a callback that records a
 * location_services_state event when the location setting differs from the stored one, and stores
 * the new setting.
 */
package com.calravik.retail.android.internal.reporting;

import com.calravik.retail.android.internal.services.ActionFactory;
import com.calravik.retail.android.internal.services.Clock;
import com.calravik.retail.android.internal.services.EventRecorder;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.j.LocationPermission;
import com.calravik.retail.android.internal.j.PermissionListener;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.ValueConsumer;

import java.util.HashMap;
import java.util.Map;

public final class StateReporter implements Refreshable {
    final EventRecorder eventRecorder;
    final Preferences preferences;
    private final PermissionListener permissionListener;
    private final ActionFactory actionFactory;
    final Clock clock;
    /**
     * Public key at the last report, held only in memory. It starts null and the first refresh
     * seeds it from preferences, so a key change is detected only against that seed or a later
     * report.
     */
    private Option<String> previousSecret;
    /**
     * Supplied by the caller. It is compared with the stored version, written back after a report,
     * and sent as the string () when none.
     */
    private Option<Integer> playServicesVersion;
    private final String plotVersion;

    public StateReporter(EventRecorder eventRecorder, PermissionListener permissionListener, ActionFactory actionFactory, Preferences preferences, Clock clock, String plotVersion, Option<Integer> playServicesVersion) {
        this.eventRecorder = eventRecorder;
        this.permissionListener = permissionListener;
        this.actionFactory = actionFactory;
        this.preferences = preferences;
        this.clock = clock;
        this.plotVersion = plotVersion;
        this.playServicesVersion = playServicesVersion;
    }

    @Override
    public final void refresh() {
        Option<String> region = preferences.getAppName();
        Option<String> country = preferences.getAppVersion();
        Option<String> locale = preferences.getPlatform();
        Option<String> timezone = preferences.getPlatformVersion();
        Option<String> name = preferences.getFramework();
        Option<String> email = preferences.getFrameworkVersion();
        Option<String> phone = preferences.getHardwareManufacturer();
        Option<String> address = preferences.getHardwareModel();
        Option<String> city = preferences.getPlotVersion();
        Option<String> secret = preferences.getPublicKey();
        Option<Boolean> locationEnabled = preferences.isNotificationFilterEnabled();
        Option<Boolean> beaconEnabled = preferences.hasCustomNotificationHandler();
        Option<Boolean> notificationsEnabled = preferences.hasCustomGeotriggerHandler();
        Option<Integer> maxRetries = preferences.getGooglePlayServicesVersion();

        if (previousSecret == null) {
            previousSecret = preferences.getPublicKey();
        }

        String currentCountry = actionFactory.getAppName();
        String currentRegion = actionFactory.getAppVersion();
        String currentLocale = actionFactory.getPlatform();
        String currentTimezone = actionFactory.getPlatformVersion();
        String currentName = actionFactory.getFramework();
        String currentEmail = actionFactory.getFrameworkVersion();
        String currentPhone = actionFactory.getHardwareManufacturer();
        String currentAddress = actionFactory.getHardwareModel();
        boolean hasNotificationFilter = actionFactory.hasNotificationFilter();
        boolean hasCustomNotificationHandler = actionFactory.hasCustomNotificationHandler();
        boolean hasCustomGeotriggerHandler = actionFactory.hasCustomGeotriggerHandler();

        // Reported but not compared, so a change in this setting alone never produces a
        // phone_state event.
        boolean combinedMonitoring = preferences.isAwarenessEnabled().getOrDefault(false);

        // A missing stored value also counts as a change. For example, the first run, with nothing
        // stored yet, always reports.
        if(region.isNone() || country.isNone()|| locale.isNone()|| timezone.isNone()|| phone.isNone()|| address.isNone() || name.isNone() || email.isNone() ||
                !region.get().equals(currentCountry) || !country.get().equals(currentRegion) || !locale.get().equals(currentLocale) ||
                !timezone.get().equals(currentTimezone) || !phone.get().equals(currentPhone) ||
                !address.get().equals(currentAddress) || city.isNone() || !city.get().equals(plotVersion) || !previousSecret.equals(secret)
                 || !name.get().equals(currentName) || !email.get().equals(currentEmail) ||
                 !maxRetries.equals(playServicesVersion)|| locationEnabled.isNone() ||
                 locationEnabled.get() != hasNotificationFilter || beaconEnabled.isNone() || beaconEnabled.get() != hasCustomNotificationHandler || notificationsEnabled.isNone() ||
                 notificationsEnabled.get() != hasCustomGeotriggerHandler) {

			// Only the in-memory key advances. The public key in preferences is not written by
			// this method.
			this.previousSecret = secret;

            Map<String, String> map = new HashMap<>(14);
            map.put("app_name", currentCountry);
            map.put("app_version", currentRegion);
            map.put("platform", currentLocale);
            map.put("platform_version", currentTimezone);
            map.put("framework", currentName);
            map.put("framework_version", currentEmail);
            map.put("plot_version", plotVersion);
            map.put("hardware_manufacturer", currentPhone);
            map.put("hardware_model", currentAddress);
            map.put("has_notification_filter", yesNo(hasNotificationFilter));
            map.put("has_custom_notification_handler", yesNo(hasCustomNotificationHandler));
            map.put("has_custom_geotrigger_handler", yesNo(hasCustomGeotriggerHandler));
            map.put("google_play_services_version", this.playServicesVersion.isNone() ? "()" : "" + this.playServicesVersion.get());
            map.put("combined_monitoring", yesNo(combinedMonitoring));

			eventRecorder.recordEvent("phone_state", clock.getDate(), map);

            // Writing the current values back makes the next refresh compare against what was just
            // reported. Combined monitoring and the public key are not persisted here.
            preferences.setAppName(currentCountry);
            preferences.setAppVersion(currentRegion);
            preferences.setPlatform(currentLocale);
            preferences.setPlatformVersion(currentTimezone);
            preferences.setFramework(currentName);
            preferences.setFrameworkVersion(currentEmail);
            preferences.setHardwareManufacturer(currentPhone);
            preferences.setHardwareModel(currentAddress);
            preferences.setPlotVersion(plotVersion);
            preferences.setNotificationFilterEnabled(hasNotificationFilter);
            preferences.setCustomNotificationHandler(hasCustomNotificationHandler);
            preferences.setCustomGeotriggerHandler(hasCustomGeotriggerHandler);
            preferences.setGooglePlayServicesVersion(playServicesVersion);
        }

        // This check runs on every refresh, whether or not phone_state was recorded, but only when
        // the listener invokes the callback. The argument is cast to LocationPermission, so an
        // argument of any other type throws ClassCastException.
        permissionListener.onPermissionChanged(new ValueConsumer() {
            @Override
            public final void accept(Object arg) {
                LocationPermission permission = (LocationPermission) arg;
                String currentValue = permission.settingsValue;
                Option<String> previousValue = preferences.getLocationServicesEnabled();

                if (previousValue.isNone() || !previousValue.get().equals(currentValue)) { //Location permission changed
                    Map<String, String> map = new HashMap<>(2);
                    map.put("current", currentValue);
                    // A missing stored value counts as a change and is reported with previous set
                    // to "unknown".
                    map.put("previous", previousValue.isNone() ? "unknown" : previousValue.get());
                    eventRecorder.recordEvent("location_services_state", clock.getDate(), map);

                    preferences.setLocationServicesEnabled(currentValue);
                }
            }
        });
    }

    /**
     * Booleans are sent as the strings yes and no because the event map holds only strings.
     */
    private static String yesNo(boolean value) {
        return value ? "yes" : "no";
    }
}
