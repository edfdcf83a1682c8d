/*
 * Keeps configuration values and user properties as text in two SQLite tables reached through
 * DatabaseHelper, and serves them through the Preferences interface. Each setting is one row in
 * the settings table, found by its key. Typed readers and writers turn ints, longs, doubles,
 * booleans and dates into strings and back, and a getter returns None when its row is absent.
 * Properties sit in a second table whose rows carry a flag that separates app-set values from
 * server-set ones, so the server-set ones can be cleared alone. The constructor registers a
 * migration that builds both tables and, on upgrade from an old schema, moves values out of
 * SharedPreferences into the settings table.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.services.OptOutStore;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.util.DateFormats;
import com.calravik.retail.android.internal.util.LocationParser;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.SomeOption;
import com.calravik.retail.android.internal.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every read and write goes to the database on each call, and no setting value is cached in
 * memory.
 */
public final class SqliteSettingsRepository implements Preferences {

    /**
     * Holds app-set and server-set properties; the property column is the primary key, so each
     * name has exactly one row.
     */
    private static final String PROPERTIES_TABLE = "properties";
    /**
     * One key/value row per setting; key is the primary key, which is what lets writeSetting
     * overwrite an entry with replace.
     */
    private static final String SETTINGS_TABLE = "settings";

    /**
     * Each operation asks this helper for the database again rather than keeping a handle in a
     * field.
     */
    private final DatabaseHelper dbHelper;

    /**
     * Receives the value passed to setServiceEnabled after the settings table has been written.
     */
    private final OptOutStore serviceController;

    /**
     * Shared by readDateSetting and writeDateSetting, so a stored date must match this pattern to
     * read back.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Only assigns fields and registers the migration; context and name are captured by the
     * migration so that an upgrade can open the old SharedPreferences file.
     */
    public SqliteSettingsRepository(
            DatabaseHelper dbHelper, OptOutStore serviceController, final Context context, final String name) {

        this.dbHelper = dbHelper;
        this.serviceController = serviceController;

        // The pattern keeps whole seconds only: a Date at 14:05:09.750 is stored with 14:05:09 and
        // reads back at 14:05:09.000.
        dateFormat = DateFormats.formatFor("HH:mm:ss MMM d yyyy");

        // This class never calls create or upgrade itself; it hands both to dbHelper.
        dbHelper.addMigration(new Migration() {
            // Drops before creating, so running this on a filled database discards every stored
            // setting and property; the below-5 upgrade branch relies on this to start from the
            // current schema.
            @Override
            public final void create(SQLiteDatabase database) {
                database.execSQL("DROP TABLE IF EXISTS " + SETTINGS_TABLE + ";");
                database.execSQL("CREATE TABLE " + SETTINGS_TABLE + " ( " +
                        "key TEXT PRIMARY KEY, " +
                        "value TEXT" +
                        ");");

                database.execSQL("DROP TABLE IF EXISTS " + PROPERTIES_TABLE + ";");
                // is_server_side defaults to 0, so a row inserted without it counts as app-set,
                // and clearServerSideProperties deletes only rows where it is 1.
                database.execSQL("CREATE TABLE " + PROPERTIES_TABLE + " ( " +
                        "property TEXT PRIMARY KEY, " +
                        "value TEXT, " +
                        " is_server_side INTEGER NOT NULL DEFAULT 0" +
                        ");");
            }

            // The branches exclude each other: below 5 the tables are rebuilt, from 5 to 27 only
            // the is_server_side column is added, and from 28 up neither branch runs. The three
            // timestamp deletes at the end run in all three cases.
            @Override
            public final void upgrade(SQLiteDatabase database, int oldVersion) {
                // create already includes is_server_side, which is why the ALTER TABLE sits in the
                // else branch; running both would try to add a column that already exists.
                if (oldVersion < 5) {
                    // recreate the tables and move the values kept in shared preferences into the database
                    create(database);
                    // name is the constructor argument, so this opens the same preferences file
                    // that the old values were kept in.
                    SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);

                    // Each key is copied only when present, so a missing preference leaves no row
                    // and its getter returns None. Strings go through writeSetting, and longs and
                    // booleans go through the typed writers, giving the text forms the later
                    // readers parse.
                    if (prefs.contains("PLOT_DEVICE_ID")) {
                        writeSetting("PLOT_DEVICE_ID", prefs.getString("PLOT_DEVICE_ID", null));
                    }

                    if (prefs.contains("PLOT_PUBLIC_KEY")) {
                        writeSetting("PLOT_PUBLIC_KEY", prefs.getString("PLOT_PUBLIC_KEY", null));
                    }

                    if (prefs.contains("PLOT_NOTIFICATIONS_TIMESTAMP")) {
                        writeLongSetting("PLOT_NOTIFICATIONS_TIMESTAMP", prefs.getLong("PLOT_NOTIFICATIONS_TIMESTAMP", 0));
                    }

                    if (prefs.contains("PLOT_LOCATION_TIMESTAMP")) {
                        writeLongSetting("PLOT_LOCATION_TIMESTAMP", prefs.getLong("PLOT_LOCATION_TIMESTAMP", 0));
                    }

                    if (prefs.contains("PLOT_APP_NAME")) {
                        writeSetting("PLOT_APP_NAME", prefs.getString("PLOT_APP_NAME", null));
                    }

                    if (prefs.contains("PLOT_APP_VERSION")) {
                        writeSetting("PLOT_APP_VERSION", prefs.getString("PLOT_APP_VERSION", null));
                    }

                    if (prefs.contains("PLOT_PLATFORM")) {
                        writeSetting("PLOT_PLATFORM", prefs.getString("PLOT_PLATFORM", null));
                    }

                    if (prefs.contains("PLOT_PLATFORM_VERSION")) {
                        writeSetting("PLOT_PLATFORM_VERSION", prefs.getString("PLOT_PLATFORM_VERSION", null));
                    }

                    if (prefs.contains("PLOT_HARDWARE_MANUFACTURER")) {
                        writeSetting("PLOT_HARDWARE_MANUFACTURER", prefs.getString("PLOT_HARDWARE_MANUFACTURER", null));
                    }

                    if (prefs.contains("PLOT_HARDWARE_MODEL")) {
                        writeSetting("PLOT_HARDWARE_MODEL", prefs.getString("PLOT_HARDWARE_MODEL", null));
                    }

                    if (prefs.contains("PLOT_PLOT_VERSION")) {
                        writeSetting("PLOT_PLOT_VERSION", prefs.getString("PLOT_PLOT_VERSION", null));
                    }

                    if (prefs.contains("PLOT_LAST_MATCH_TIMESTAMP")) {
                        writeLongSetting("PLOT_LAST_MATCH_TIMESTAMP", prefs.getLong("PLOT_LAST_MATCH_TIMESTAMP", 0));
                    }

                    if (prefs.contains("PLOT_EMULATOR_TESTING")) {
                        writeBooleanSetting("PLOT_EMULATOR_TESTING", prefs.getBoolean("PLOT_EMULATOR_TESTING", false));
                    }

                    // Read before the clear below, which would otherwise erase it; the false
                    // default matters only when hasServiceEnabled is false, and then the value is
                    // not used.
                    boolean hasServiceEnabled = prefs.contains("PLOT_SERVICE_ENABLED");
                    boolean serviceEnabled = prefs.getBoolean("PLOT_SERVICE_ENABLED", false);

                    // apply clears the in-memory copy at once and writes the file in the
                    // background, so later reads of prefs in this process already see it empty.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.clear();
                    editor.apply();

                    // Goes through setServiceEnabled instead of writeBooleanSetting so that the
                    // OptOutStore also receives the migrated value; a file without the key leaves
                    // both untouched.
                    if (hasServiceEnabled) {
                        setServiceEnabled(serviceEnabled);
                    }
                } else if (oldVersion < 28) {
                    // Only schemas from version 5 to 27 reach this; their properties table
                    // predates the flag, and the default fills 0 into existing rows, so they count
                    // as app-set.
                    database.execSQL("ALTER TABLE " + PROPERTIES_TABLE
                            + " ADD COLUMN is_server_side INTEGER NOT NULL DEFAULT 0");
                }

                // remove the stored timestamps
                database.execSQL("DELETE FROM " + SETTINGS_TABLE + " WHERE KEY='PLOT_NOTIFICATIONS_TIMESTAMP'");
                // These deletes are outside both branches, so they also remove any of these
                // timestamps that the below-5 branch has just copied from SharedPreferences.
                database.execSQL("DELETE FROM " + SETTINGS_TABLE + " WHERE KEY='PLOT_LAST_MATCH_TIMESTAMP'");
                database.execSQL("DELETE FROM " + SETTINGS_TABLE + " WHERE KEY='PLOT_LOCATION_TIMESTAMP'");
            }
        });
    }

    // -----( Basics )---------------------------------------------------------------------------------------------

    private Option<String> readSetting(String key) {
        // key is the primary key, so the query yields at most one row and the first row is the
        // answer; no row gives None.
        final SQLiteDatabase database = this.dbHelper.getDatabase();

        Cursor cursor = null;
        try {
            cursor = database.query(
                    SETTINGS_TABLE, new String[]{"value"},
                    "key = ?",
                    new String[]{key},
                    null,
                    null,
                    null
            );

            if(cursor.moveToFirst()) {
                return new SomeOption<>(cursor.getString(0));
            } else {
                return NoneOption.none();
            }
        } finally {
            // cursor is still null if query threw, hence the check; otherwise the cursor is closed
            // on both return paths.
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * replace deletes any row with the same key and inserts the new one, so a second write to a
     * key overwrites it instead of adding a duplicate.
     */
    void writeSetting(String key, String value) {
        final SQLiteDatabase database = this.dbHelper.getDatabase();

        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("value", value);
        database.replace(SETTINGS_TABLE, null, cv);
    }

    /**
     * Only absence gives None; stored text that is not a decimal int, such as "12.5", makes
     * Integer.parseInt throw NumberFormatException to the caller.
     */
    private Option<Integer> readIntSetting(String key) {
        Option<String> setting = readSetting(key);

        if(setting.isNone()) {
            return NoneOption.none();
        }

        return new SomeOption<>(Integer.parseInt(setting.get()));
    }

    /**
     * Stored as decimal text, e.g. -3 becomes "-3", the form readIntSetting parses back.
     */
    private void writeIntSetting(String key, int value) {
        writeSetting(key, String.valueOf(value));
    }

    /**
     * Same contract as readIntSetting but using Long.parseLong, so values beyond int range, such
     * as "5000000000", read back intact.
     */
    private Option<Long> readLongSetting(String key) {
        Option<String> setting = readSetting(key);

        if(setting.isNone()) {
            return NoneOption.none();
        }

        return new SomeOption<>(Long.parseLong(setting.get()));
    }

    void writeLongSetting(String key, long value) {
        writeSetting(key, String.valueOf(value));
    }

    /**
     * Only the exact text "true" reads as true; "false", "TRUE" or "1" all come back as
     * Some(false), not None.
     */
    private Option<Boolean> readBooleanSetting(String key) {
        Option<String> setting = readSetting(key);

        if(setting.isNone()) {
            return NoneOption.none();
        }

        return new SomeOption<>("true".equals(setting.get()));
    }

    /**
     * Writes exactly the two strings that readBooleanSetting compares against.
     */
    void writeBooleanSetting(String key, boolean value) {
        writeSetting(key, value ? "true" : "false");
    }

    /**
     * Text written by writeDoubleSetting, e.g. "52.37", parses back to the same double;
     * non-numeric text throws NumberFormatException.
     */
    private Option<Double> readDoubleSetting(String key) {
        Option<String> setting = readSetting(key);

        if(setting.isNone()) {
            return NoneOption.none();
        }

        return new SomeOption<>(Double.parseDouble(setting.get()));
    }

    private void writeDoubleSetting(String key, double value) {
        writeSetting(key, String.valueOf(value));
    }

    /**
     * A stored value that does not match the pattern is printed as a stack trace and reported as
     * None, whereas the numeric readers throw instead.
     */
    private Option<Date> readDateSetting(String key) {
        Option<String> setting = readSetting(key);

        if(setting.isNone()) {
            return NoneOption.none();
        }

        try {
            return new SomeOption<>(dateFormat.parse(setting.get()));
        } catch (ParseException e) {
            e.printStackTrace();
            return NoneOption.none();
        }
    }

    /**
     * A null date throws from format before anything is written; milliseconds are dropped, as the
     * pattern keeps only seconds.
     */
    private void writeDateSetting(String key, Date value) {
        writeSetting(key, dateFormat.format(value));
    }

    /**
     * Deleting a key that is not present changes nothing, so each clear method can be called any
     * number of times.
     */
    private void removeSetting(String key) {
        SQLiteDatabase db = this.dbHelper.getDatabase();
        db.delete(SETTINGS_TABLE, "key = ?", new String[]{key});
    }

    /**
     * String.split drops trailing empty pieces, so "a&b&" as written by the setter yields [a, b].
     * An empty stored string yields a list holding one empty string, because splitting "" returns
     * [""].
     */
    private static List<String> splitActivities(String activities) {
        List<String> result = new ArrayList<>();
        for(String activity : activities.split("&")) {
            result.add(activity);
        }
        return result;
    }

    // -----( Settings )------------------------------------------------------------------------------------------

    @Override
    public Option<String> getAppName() {
        return this.readSetting("PLOT_APP_NAME");
    }

    @Override
    public void setAppName(String appName) {
        this.writeSetting("PLOT_APP_NAME", appName);
    }

    @Override
    public Option<String> getAppVersion() {
        return this.readSetting("PLOT_APP_VERSION");
    }

    @Override
    public void setAppVersion(String appVersion) {
        this.writeSetting("PLOT_APP_VERSION", appVersion);
    }

    @Override
    public Option<String> getDeviceId() {
        return this.readSetting("PLOT_DEVICE_ID");
    }

    @Override
    public void setDeviceId(String deviceId) {
        this.writeSetting("PLOT_DEVICE_ID", deviceId);
    }

    @Override
    public Option<String> getHardwareManufacturer() {
        return this.readSetting("PLOT_HARDWARE_MANUFACTURER");
    }

    @Override
    public void setHardwareManufacturer(String manufacturer) {
        this.writeSetting("PLOT_HARDWARE_MANUFACTURER", manufacturer);
    }

    @Override
    public Option<String> getHardwareModel() {
        return this.readSetting("PLOT_HARDWARE_MODEL");
    }

    @Override
    public void setHardwareModel(String model) {
        this.writeSetting("PLOT_HARDWARE_MODEL", model);
    }

    @Override
    public Option<String> getPlatform() {
        return this.readSetting("PLOT_PLATFORM");
    }

    @Override
    public void setPlatform(String platform) {
        this.writeSetting("PLOT_PLATFORM", platform);
    }

    @Override
    public Option<String> getPlatformVersion() {
        return this.readSetting("PLOT_PLATFORM_VERSION");
    }

    @Override
    public void setPlatformVersion(String platformVersion) {
        this.writeSetting("PLOT_PLATFORM_VERSION", platformVersion);
    }

    @Override
    public Option<String> getFramework() {
        return this.readSetting("PLOT_FRAMEWORK");
    }

    @Override
    public void setFramework(String framework) {
        this.writeSetting("PLOT_FRAMEWORK", framework);
    }

    @Override
    public Option<String> getFrameworkVersion() {
        return this.readSetting("PLOT_FRAMEWORK_VERSION");
    }

    @Override
    public void setFrameworkVersion(String frameworkVersion) {
        this.writeSetting("PLOT_FRAMEWORK_VERSION", frameworkVersion);
    }

    @Override
    public Option<String> getPublicKey() {
        return this.readSetting("PLOT_PUBLIC_KEY");
    }

    @Override
    public void setPublicKey(String publicKey) {
        this.writeSetting("PLOT_PUBLIC_KEY", publicKey);
    }

    @Override
    public void setLocationTimestamp(long timestamp) {
        this.writeLongSetting("PLOT_LOCATION_TIMESTAMP", timestamp);
    }

    /**
     * Every schema upgrade deletes this key, so after an upgrade this returns None until
     * setNotificationsTimestamp runs again.
     */
    @Override
    public Option<Long> getNotificationsTimestamp() {
        return this.readLongSetting("PLOT_NOTIFICATIONS_TIMESTAMP");
    }

    @Override
    public void setNotificationsTimestamp(long timestamp) {
        this.writeLongSetting("PLOT_NOTIFICATIONS_TIMESTAMP", timestamp);
    }

    /**
     * Kept as free text under the key with the _V2 suffix; no conversion is applied in either
     * direction.
     */
    @Override
    public Option<String> getLocationServicesEnabled() {
        return this.readSetting("PLOT_LOCATION_SERVICES_ENABLED_V2");
    }

    @Override
    public void setLocationServicesEnabled(String locationServicesEnabled) {
        this.writeSetting("PLOT_LOCATION_SERVICES_ENABLED_V2", locationServicesEnabled);
    }

    /**
     * Reads only the stored flag; it does not consult the OptOutStore.
     */
    @Override
    public Option<Boolean> isServiceEnabled() {
        return this.readBooleanSetting("PLOT_SERVICE_ENABLED");
    }

    /**
     * The table is written before the OptOutStore is told. If setServiceEnabled throws, the stored
     * flag has already changed.
     */
    @Override
    public void setServiceEnabled(boolean enabled) {
        this.writeBooleanSetting("PLOT_SERVICE_ENABLED", enabled);
        this.serviceController.setServiceEnabled(enabled);
    }

    @Override
    public Option<String> getPlotVersion() {
        return this.readSetting("PLOT_PLOT_VERSION");
    }

    @Override
    public void setPlotVersion(String plotVersion) {
        this.writeSetting("PLOT_PLOT_VERSION", plotVersion);
    }

    @Override
    public Option<Long> getLastMatchTimestamp() {
        return this.readLongSetting("PLOT_LAST_MATCH_TIMESTAMP");
    }

    @Override
    public void setLastMatchTimestamp(long timestamp) {
        this.writeLongSetting("PLOT_LAST_MATCH_TIMESTAMP", timestamp);
    }

    @Override
    public Option<Long> getBeaconNotificationVersion() {
        return this.readLongSetting("PLOT_BEACON_NOTIFICATION_VERSION");
    }

    /**
     * Stored as one comma-joined string, so "a,b" becomes {a, b}. A present key returns a new
     * mutable HashSet, while a missing key returns the immutable Collections.emptySet(), which
     * addBeaconUuids has to work around.
     */
    @Override
    public Set<String> getBeaconUuids() {
        Option<String> uuidsOption = this.readSetting("PLOT_BEACON_UUIDS");

        if(uuidsOption.isSome()) {
            String[] projectUUIDs = uuidsOption.get().split(",");
            Set<String> uuids = new HashSet<>(projectUUIDs.length);

            for(String uuid : projectUUIDs){
                uuids.add(uuid);
            }
            return uuids;
        } else {
            return Collections.emptySet();
        }
    }

    @Override
    public void addBeaconUuids(Set<String> uuidList) {
        // merges the given uuids with the ones already stored
        Set<String> storedUuids = this.getBeaconUuids();
        // addAll on the immutable empty set would throw UnsupportedOperationException, so this
        // branch stores the given set directly. For example, stored "a,b" merged with {b, c} gives
        // {a, b, c}, rewritten as one joined string in HashSet iteration order.
        if(storedUuids.isEmpty()) {
            setBeaconUuids(uuidList);
        } else {
            storedUuids.addAll(uuidList);
            setBeaconUuids(storedUuids);
        }
    }

    @Override
    public void setBeaconUuids(Set<String> uuidList) {
        // An empty set deletes the key instead of storing "", so getBeaconUuids then returns an
        // empty set rather than a set holding one empty string.
        if(uuidList.isEmpty()) {
            removeSetting("PLOT_BEACON_UUIDS");
        } else {
            this.writeSetting("PLOT_BEACON_UUIDS", StringUtils.join(uuidList, ","));
        }
    }

    @Override
    public Option<String> getAdvertiserId() {
        return this.readSetting("PLOT_ADVERTISER_ID");
    }

    @Override
    public void setAdvertiserId(String advertiserId) {
        this.writeSetting("PLOT_ADVERTISER_ID", advertiserId);
    }

    @Override
    public Option<Boolean> isAdvertiserOptOut() {
        return this.readBooleanSetting("PLOT_ADVERTISER_OPT_OUT");
    }

    @Override
    public void setAdvertiserOptOut(boolean optOut) {
        this.writeBooleanSetting("PLOT_ADVERTISER_OPT_OUT", optOut);
    }

    // -----( Properties )------------------------------------------------------------------------------------------

    @Override
    public Map<String, String> getProperties() {
        // Reads every row, app-set and server-set alike, into a new HashMap; since property is the
        // primary key, no entry overwrites another. Column positions are looked up by name rather
        // than taken from the projection order.
        Map<String, String> properties = new HashMap<>();

        SQLiteDatabase db = this.dbHelper.getDatabase();

        Cursor cursor = null;
        try {
            cursor = db.query(PROPERTIES_TABLE, new String[]{"property", "value"}, null, null, null, null, null);

            while (cursor.moveToNext()) {
                properties.put(
                        cursor.getString(cursor.getColumnIndex("property")),
                        cursor.getString(cursor.getColumnIndex("value"))
                );
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return properties;
    }

    /**
     * An app-set write; if the same name was server-set before, replace rewrites the row with
     * is_server_side 0, so clearServerSideProperties no longer removes it.
     */
    @Override
    public void setProperty(String key, String property) {
        writeProperty(key, property, false);
    }

    // an empty value removes the property
    private void writeProperty(String key, String value, boolean isServerSide) {
        SQLiteDatabase db = this.dbHelper.getDatabase();

        // Only the empty string deletes; null is not equal to "", so a null value is written as a
        // row whose value is NULL.
        if ("".equals(value)) {
            db.delete(PROPERTIES_TABLE, "property = ?", new String[]{key});
            return;
        }

        ContentValues cv = new ContentValues();
        cv.put("property", key);
        cv.put("value", value);
        // SQLite has no boolean type, so the flag is stored as 1 or 0, matching the comparison in
        // clearServerSideProperties.
        cv.put("is_server_side", isServerSide ? 1 : 0);

        // replace swaps the whole row, so the value and the flag both come from this call, and
        // nothing from an earlier row with the same name remains.
        db.replace(PROPERTIES_TABLE, null, cv);
    }

    /**
     * Same path as setProperty with the flag set, so an empty value still deletes the row,
     * whichever side set it.
     */
    @Override
    public void setServerSideProperty(String key, String value) {
        writeProperty(key, value, true);
    }

    @Override
    public void clearServerSideProperties() {
        SQLiteDatabase db = this.dbHelper.getDatabase();
        // Leaves app-set rows (is_server_side 0) in place, whereas clearProperties deletes both
        // kinds.
        db.execSQL("DELETE FROM " + PROPERTIES_TABLE + " where is_server_side = 1");
    }

    @Override
    public void clearNotificationsTimestamp() {
        removeSetting("PLOT_NOTIFICATIONS_TIMESTAMP");
    }

    @Override
    public Option<Integer> getNotificationsDistanceTrigger() {
        return this.readIntSetting("PLOT_NOTIFICATIONS_DISTANCE_TRIGGER");
    }

    @Override
    public void setNotificationsDistanceTrigger(int distance) {
        this.writeIntSetting("PLOT_NOTIFICATIONS_DISTANCE_TRIGGER", distance);
    }

    @Override
    public Option<Integer> getSuspendInterval() {
        return this.readIntSetting("PLOT_SUSPEND_INTERVAL");
    }

    /**
     * None removes the row, so getSuspendInterval reports None again rather than reading back a
     * placeholder number; the Play services version and store events setters follow the same rule.
     */
    @Override
    public void setSuspendInterval(Option<Integer> suspendInterval) {
        if(suspendInterval.isNone()) {
            removeSetting("PLOT_SUSPEND_INTERVAL");
        } else {
            writeIntSetting("PLOT_SUSPEND_INTERVAL", suspendInterval.get());
        }
    }

    @Override
    public Option<Integer> getSmallIcon() {
        return this.readIntSetting("PLOT_SMALL_ICON");
    }

    @Override
    public void setSmallIcon(int smallIcon) {
        this.writeIntSetting("PLOT_SMALL_ICON", smallIcon);
    }

    @Override
    public Option<Integer> getAccentColor() {
        return this.readIntSetting("PLOT_ACCENT_COLOR");
    }

    @Override
    public void setAccentColor(int accentColor) {
        this.writeIntSetting("PLOT_ACCENT_COLOR", accentColor);
    }

    @Override
    public Option<Boolean> isNotificationFilterEnabled() {
        return this.readBooleanSetting("PLOT_NOTIFICATION_FILTER");
    }

    @Override
    public Option<Integer> getNotificationFailureCount() {
        return this.readIntSetting("PLOT_NOTIFICATION_FAILURE_COUNT");
    }

    @Override
    public void setNotificationFailureCount(int failureCount) {
        this.writeIntSetting("PLOT_NOTIFICATION_FAILURE_COUNT", failureCount);
    }

    @Override
    public void setNotificationFilterEnabled(boolean enabled) {
        this.writeBooleanSetting("PLOT_NOTIFICATION_FILTER", enabled);
    }

    @Override
    public Option<Boolean> hasCustomNotificationHandler() {
        return this.readBooleanSetting("PLOT_CUSTOM_NOTIFICATION_HANDLER");
    }

    @Override
    public void setCustomNotificationHandler(boolean enabled) {
        this.writeBooleanSetting("PLOT_CUSTOM_NOTIFICATION_HANDLER", enabled);
    }

    @Override
    public Option<Boolean> hasCustomGeotriggerHandler() {
        return this.readBooleanSetting("PLOT_CUSTOM_GEOTRIGGER_HANDLER");
    }

    @Override
    public void setCustomGeotriggerHandler(boolean enabled) {
        this.writeBooleanSetting("PLOT_CUSTOM_GEOTRIGGER_HANDLER", enabled);
    }

    @Override
    public Option<Integer> getGooglePlayServicesVersion() {
        return this.readIntSetting("PLOT_GOOGLE_PLAY_SERVICES_VERSION");
    }

    @Override
    public void setGooglePlayServicesVersion(Option<Integer> version) {
        if(version.isNone()) {
            removeSetting("PLOT_GOOGLE_PLAY_SERVICES_VERSION");
        } else {
            writeIntSetting("PLOT_GOOGLE_PLAY_SERVICES_VERSION", version.get());
        }
    }

    @Override
    public Option<Boolean> isStoreEvents() {
        return this.readBooleanSetting("PLOT_STORE_EVENTS");
    }

    @Override
    public void setStoreEvents(Option<Boolean> storeEvents) {
        if(storeEvents.isNone()) {
            removeSetting("PLOT_STORE_EVENTS");
        } else {
            writeBooleanSetting("PLOT_STORE_EVENTS", storeEvents.get());
        }
    }

    @Override
    public Option<Integer> getNotificationsMinimumUpdateInterval() {
        return this.readIntSetting("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL");
    }

    @Override
    public void setNotificationsMinimumUpdateInterval(int interval) {
        this.writeIntSetting("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL", interval);
    }

    /**
     * Removing the row makes the matching getter return None rather than a zero value.
     */
    @Override
    public void clearLocationTimestamp() {
        removeSetting("PLOT_LOCATION_TIMESTAMP");
    }

    @Override
    public void clearLastMatchTimestamp() {
        removeSetting("PLOT_LAST_MATCH_TIMESTAMP");
    }

    @Override
    public void clearNotificationsMinimumUpdateInterval() {
        removeSetting("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL");
    }

    @Override
    public void clearBeaconNotificationVersion() {
        removeSetting("PLOT_BEACON_NOTIFICATION_VERSION");
    }

    @Override
    public Option<Boolean> isNotificationsForceUpdate() {
        return this.readBooleanSetting("PLOT_NOTIFICATIONS_FORCE_UPDATE");
    }

    @Override
    public void setNotificationsForceUpdate(boolean forceUpdate) {
        this.writeBooleanSetting("PLOT_NOTIFICATIONS_FORCE_UPDATE", forceUpdate);
    }

    @Override
    public Option<Integer> getMaxGeofencesMonitored() {
        return this.readIntSetting("PLOT_MAX_GEOFENCES_MONITORED");
    }

    @Override
    public void setMaxGeofencesMonitored(int maxGeofences) {
        this.writeIntSetting("PLOT_MAX_GEOFENCES_MONITORED", maxGeofences);
    }

    @Override
    public Option<String> getNotificationChannelName() {
        return this.readSetting("PLOT_NOTIFICATION_CHANNEL_NAME");
    }

    @Override
    public void setNotificationChannelName(String channelName) {
        // null removes the row, so getNotificationChannelName returns None; most other string
        // setters here pass a null straight on to writeSetting.
        if(channelName == null) {
            removeSetting("PLOT_NOTIFICATION_CHANNEL_NAME");
        } else {
            writeSetting("PLOT_NOTIFICATION_CHANNEL_NAME", channelName);
        }
    }

    @Override
    public void setEmulatorTesting(boolean emulatorTesting) {
        this.writeBooleanSetting("PLOT_EMULATOR_TESTING", emulatorTesting);
    }

    @Override
    public Option<Boolean> isEmulatorTesting() {
        return this.readBooleanSetting("PLOT_EMULATOR_TESTING");
    }

    @Override
    public void setDebugEnabled(boolean debugEnabled) {
        this.writeBooleanSetting("PLOT_DEBUG_ENABLED", debugEnabled);
    }

    @Override
    public Option<Boolean> isDebugEnabled() {
        return this.readBooleanSetting("PLOT_DEBUG_ENABLED");
    }

    @Override
    public void clearProperties() {
        SQLiteDatabase db = this.dbHelper.getDatabase();
        db.delete(PROPERTIES_TABLE, null, null);
    }

    /**
     * Removes only these three keys; the hardware, platform, public key and other settings stay
     * stored.
     */
    @Override
    public void clearDeviceInfo() {
        removeSetting("PLOT_DEVICE_ID");
        removeSetting("PLOT_APP_NAME");
        removeSetting("PLOT_APP_VERSION");
    }

    @Override
    public Option<Date> getLastHeartbeatDate() {
        return this.readDateSetting("PLOT_LAST_HEARTBEAT_DATE");
    }

    @Override
    public void setAddMainActivityToBackStack(boolean addToBackStack) {
        this.writeBooleanSetting("PLOT_ADD_MAIN_ACTIVITY_TO_BACK_STACK", addToBackStack);
    }

    @Override
    public Option<Boolean> shouldAddMainActivityToBackStack() {
        return this.readBooleanSetting("PLOT_ADD_MAIN_ACTIVITY_TO_BACK_STACK");
    }

    @Override
    public void setMatchRunFailedDueToLocationPermission(boolean failed) {
        this.writeBooleanSetting("PLOT_MATCH_RUN_FAILED_DUE_TO_LOCATION_PERMISSION", failed);
    }

    @Override
    public Option<Boolean> isMatchRunFailedDueToLocationPermission() {
        return this.readBooleanSetting("PLOT_MATCH_RUN_FAILED_DUE_TO_LOCATION_PERMISSION");
    }

    @Override
    public void setMatchRunFailedDueToLocation(boolean failed) {
        this.writeBooleanSetting("PLOT_MATCH_RUN_FAILED_DUE_TO_LOCATION", failed);
    }

    @Override
    public Option<Boolean> isMatchRunFailedDueToLocation() {
        return this.readBooleanSetting("PLOT_MATCH_RUN_FAILED_DUE_TO_LOCATION");
    }

    @Override
    public void setShowStickyNotification(String showStickyNotification) {
        this.writeSetting("PLOT_SHOW_STICKY_NOTIFICATION", showStickyNotification);
    }

    @Override
    public Option<String> getShowStickyNotification() {
        return this.readSetting("PLOT_SHOW_STICKY_NOTIFICATION");
    }

    @Override
    public void setStickyNotificationText(String text) {
        this.writeSetting("PLOT_STICKY_NOTIFICATION_TEXT", text);
    }

    @Override
    public Option<String> getStickyNotificationText() {
        return this.readSetting("PLOT_STICKY_NOTIFICATION_TEXT");
    }

    /**
     * Each region type gets its own key built from its toString, so dates for different types
     * never overwrite each other; the setter builds the key the same way.
     */
    @Override
    public Option<Date> getLastMatchRunDate(RegionType regionType) {
        return this.readDateSetting("PLOT_LAST_MATCH_RUN_REGION_" + regionType.toString());
    }

    @Override
    public void setLastMatchRunDate(RegionType regionType, Date date) {
        this.writeDateSetting("PLOT_LAST_MATCH_RUN_REGION_" + regionType.toString(), date);
    }

    @Override
    public Option<Date> getLastFullDataUpdate() {
        return this.readDateSetting("PLOT_LAST_FULL_DATA_UPDATE");
    }

    @Override
    public void setLastFullDataUpdate(Date date) {
        this.writeDateSetting("PLOT_LAST_FULL_DATA_UPDATE", date);
    }

    @Override
    public Option<Date> getLastQuickDataUpdate() {
        return this.readDateSetting("PLOT_LAST_QUICK_DATA_UPDATE");
    }

    @Override
    public void setLastQuickDataUpdate(Date date) {
        this.writeDateSetting("PLOT_LAST_QUICK_DATA_UPDATE", date);
    }

    @Override
    public void setLastLocationAcquired(GeoLocationWithAccuracy location) {
        // Latitude, longitude and accuracy are joined by colons into one row, e.g.
        // "52.1:4.3:15.0", the form the getter hands to LocationParser.
        this.writeSetting("PLOT_LAST_LOCATION_ACQUIRED", location.getLatitude()
                + ":" + location.getLongitude() + ":" + location.accuracy);
    }

    @Override
    public Option<GeoLocationWithAccuracy> getLastLocationAcquired() {
        // A missing row is passed on as "" rather than checked here; the result for that case
        // comes from LocationParser.parseLocation.
        return LocationParser.parseLocation(
                this.readSetting("PLOT_LAST_LOCATION_ACQUIRED").getOrDefault(""));
    }

    @Override
    public Option<Boolean> isBackgroundLocationEnabled() {
        return this.readBooleanSetting("PLOT_BACKGROUND_LOCATION_ENABLED");
    }

    @Override
    public void setBackgroundLocationEnabled(Boolean enabled) {
        // A null Boolean throws NullPointerException while unboxing, before anything is written.
        this.writeBooleanSetting("PLOT_BACKGROUND_LOCATION_ENABLED", enabled.booleanValue());
    }

    @Override
    public Option<Boolean> isAwarenessEnabled() {
        return this.readBooleanSetting("PLOT_USE_AWARENESS");
    }

    @Override
    public void setAwarenessEnabled(boolean useAwareness) {
        this.writeBooleanSetting("PLOT_USE_AWARENESS", useAwareness);
    }

    @Override
    public Option<Boolean> isTransitionRecognitionEnabled() {
        return this.readBooleanSetting("PLOT_ENABLED_TRANSITION_RECOGNITION");
    }

    @Override
    public void setTransitionRecognitionEnabled(boolean enabled) {
        this.writeBooleanSetting("PLOT_ENABLED_TRANSITION_RECOGNITION", enabled);
    }

    @Override
    public Option<List<String>> getTransitionRecognitionActivities() {
        Option<String> activitiesOption = this.readSetting("PLOT_TRANSITION_RECOGNITION_ACTIVITIES");

        if(activitiesOption.isSome()) {
            return new SomeOption<>(splitActivities(activitiesOption.get()));
        } else {
            return NoneOption.none();
        }
    }

    @Override
    public void setTransitionRecognitionActivities(List<String> activities) {
        StringBuilder builder = new StringBuilder();

        // Every activity is followed by "&", the last one included, so [a, b] is stored as "a&b&";
        // reading back relies on split dropping the trailing empty piece, and an empty list is
        // stored as "".
        for (String activity: activities) {
            builder.append(activity + "&");
        }
        this.writeSetting("PLOT_TRANSITION_RECOGNITION_ACTIVITIES", builder.toString());
    }

    @Override
    public void setLastHeartbeatDate(Date date) {
        this.writeDateSetting("PLOT_LAST_HEARTBEAT_DATE", date);
    }

    @Override
    public Option<GeoLocation> getNotificationsLocation() {
        // Latitude and longitude are separate rows; if either is missing, the whole result is None
        // rather than a half-filled GeoLocation.
        Option<Double> latitudeOption = this.readDoubleSetting("PLOT_NOTIFICATIONS_LOCATION_LATITUDE");
        Option<Double> longitudeOption = this.readDoubleSetting("PLOT_NOTIFICATIONS_LOCATION_LONGITUDE");

        if(latitudeOption.isNone() || longitudeOption.isNone()) {
            return NoneOption.none();
        } else {
            GeoLocation location = new GeoLocation(latitudeOption.get(), longitudeOption.get());
            return new SomeOption<>(location);
        }
    }

    @Override
    public void setNotificationsLocation(GeoLocation location) {
        // Latitude and longitude are written as two separate rows, latitude first, each by its own
        // replace.
        this.writeDoubleSetting("PLOT_NOTIFICATIONS_LOCATION_LATITUDE", location.getLatitude());
        this.writeDoubleSetting("PLOT_NOTIFICATIONS_LOCATION_LONGITUDE", location.getLongitude());
    }

    @Override
    public Option<GeoLocationWithAccuracy> getTestLocation() {
        Option<Double> latitudeOption = this.readDoubleSetting("PLOT_TEST_LOCATION_LATITUDE");
        Option<Double> longitudeOption = this.readDoubleSetting("PLOT_TEST_LOCATION_LONGITUDE");
        // Accuracy is read as raw text and parsed as a float here, since no float reader exists;
        // text that is not a number throws NumberFormatException.
        Option<String> accuracyText = this.readSetting("PLOT_TEST_LOCATION_ACCURACY");

        Option<Float> accuracyOption;
        if(accuracyText.isNone()) {
            accuracyOption = NoneOption.none();
        } else {
            accuracyOption = new SomeOption<>(Float.parseFloat(accuracyText.get()));
        }

        // All three parts must be present to build the location; if any one is missing, the result
        // is None.
        if(latitudeOption.isNone() || longitudeOption.isNone() || accuracyOption.isNone()) {
            return NoneOption.none();
        } else {
            GeoLocationWithAccuracy location = new GeoLocationWithAccuracy(
                    latitudeOption.get(), longitudeOption.get(), accuracyOption.get());
            return new SomeOption<>(location);
        }
    }

    @Override
    public void setTestLocation(GeoLocationWithAccuracy location) {
        this.writeDoubleSetting("PLOT_TEST_LOCATION_LATITUDE", location.getLatitude());
        this.writeDoubleSetting("PLOT_TEST_LOCATION_LONGITUDE", location.getLongitude());
        // String.valueOf gives the float's text form, e.g. "15.0", which getTestLocation parses
        // back with Float.parseFloat.
        this.writeSetting("PLOT_TEST_LOCATION_ACCURACY", String.valueOf(location.accuracy));
    }

}
