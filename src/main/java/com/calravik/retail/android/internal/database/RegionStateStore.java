/*
 * Persists per-region-type sets of notification ids in three SQLite tables: notification_entered,
 * user_has_to_leave, and notification_dwelling, whose rows also carry an expiry in epoch seconds.
 * Entered ids are replaced as a whole set by addRegionIds, leave ids are added one at a time and
 * pruned by matchRegions, and dwelling rows are written by saveRegions with an expiry from the
 * injected clock and removed by removeRegionIds. Reads split dwelling ids by expiry: getNearbyIds
 * returns those already expired, getExcludedIds all of them. Reads filter by region_type except
 * getNextExpiry; removeRegionIds and the deletes in matchRegions match on notification_id alone.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.services.Clock;
import com.calravik.retail.android.internal.services.RegionStore;
import com.calravik.retail.android.internal.model.DatedKey;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.util.EntityUtils;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.SomeOption;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class RegionStateStore implements RegionStore {

    private final Clock clock;
    private final DatabaseHelper databaseHelper;

    public RegionStateStore(final Clock clock, final DatabaseHelper databaseHelper) {
        this.clock = clock;
        this.databaseHelper = databaseHelper;

        databaseHelper.addMigration(new Migration() {
            @Override
            public void create(final SQLiteDatabase db) {
                final String notificationEnteredTable = "notification_entered";
                final String userIsLeaveTable = "user_has_to_leave";
                final String notificationDwellingTable = "notification_dwelling";

                // create drops all three tables before recreating them, so it discards every
                // stored id and expiry.
                db.execSQL("DROP TABLE IF EXISTS " + notificationEnteredTable + ";");
                db.execSQL("DROP TABLE IF EXISTS " + userIsLeaveTable + ";");
                db.execSQL("DROP TABLE IF EXISTS " + notificationDwellingTable + ";");

                db.execSQL("CREATE TABLE " + notificationEnteredTable + " ( " +
                        "notification_id TEXT PRIMARY KEY NOT NULL, " +
                        "region_type INT NOT NULL);"
                );

                db.execSQL("CREATE TABLE " + userIsLeaveTable + " ( " +
                        "notification_id TEXT PRIMARY KEY NOT NULL, " +
                        "region_type INT NOT NULL);"
                );

                db.execSQL("CREATE TABLE " + notificationDwellingTable + " ( " +
                        "notification_id TEXT PRIMARY KEY NOT NULL, " +
                        "expires TEXT, " +
                        "region_type INT NOT NULL);"
                );
            }

            @Override
            public void upgrade(SQLiteDatabase db, int oldVersion) {
                // Below version 24 the five listed tables are dropped as well, and the current
                // three are rebuilt empty.
                if (oldVersion < 24) {
                    db.execSQL("DROP TABLE IF EXISTS notifications_timespans;");
                    db.execSQL("DROP TABLE IF EXISTS notification_cooldown_groups;");
                    db.execSQL("DROP TABLE IF EXISTS notification_segmentation_ids;");
                    db.execSQL("DROP TABLE IF EXISTS notification_segmentation_history;");
                    db.execSQL("DROP TABLE IF EXISTS notification_segmentation_properties;");

                    create(db);
                }
            }
        });
    }

    @Override
    public Set<String> getRegionIds(RegionType regionType) {
        return queryEnteredIds(databaseHelper.getDatabase(), regionType);
    }

    private static String regionTypeClause(RegionType type) {
        // The type code is concatenated into the WHERE text rather than bound as an argument.
        return "region_type = " + type.code;
    }
    private static Set<String> queryEnteredIds(SQLiteDatabase db, RegionType regionType) {
        Cursor ids = db.query("notification_entered", new String[]{"notification_id"}, regionTypeClause(regionType), null, null, null, null);
        Set<String> result = new HashSet<String>();

        try {
            while (ids.moveToNext()) {
                result.add(ids.getString(0));
            }
        } finally {
            ids.close();
        }
        return result;
    }

    @Override
    public void addRegionIds(Set<String> ids, RegionType regionType) {
        SQLiteDatabase db = databaseHelper.getDatabase();

        try {
            // Replaces the whole set for the type: existing rows are deleted first, so an empty
            // set clears it. Any exception is swallowed here, so a failure midway keeps only the
            // rows written before it.
            db.delete("notification_entered", regionTypeClause(regionType), null);
            for (String id : ids) {
                ContentValues cv = new ContentValues();
                cv.put("notification_id", id);
                cv.put("region_type", regionType.code);
                db.insert("notification_entered", null, cv);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public Set<String> getExcludedIds(RegionType regionType) {
        // Passing null skips the expiry test, so every dwelling id of the type counts, expired or
        // not.
        return getDwellingIdsBefore(null, regionType);
    }

    @Override
    public Option<Long> getNextExpiry() { //time in ms
        return queryNextExpiry(databaseHelper.getDatabase());
    }

    @Override
    public void saveRegions(Set<RegionNotification> regions) {
        SQLiteDatabase db = databaseHelper.getDatabase();

        for (RegionNotification region : EntityUtils.distinctByKey(regions)) {
            Calendar cal = clock.getCalendar();
            // Expiry is clock time plus dwellingMinutes: a reading of 600000 ms with 5 minutes
            // gives 900000 ms, stored below as 900 seconds.
            cal.add(Calendar.MINUTE, region.dwellingMinutes);
            Date expires = cal.getTime();

            ContentValues cv = new ContentValues();
            cv.put("notification_id", region.getUniqueId());
            cv.put("expires",  expires.getTime() / 1000);
            cv.put("region_type", region.getRegionType().code);
            // insert reports a conflict by returning -1 instead of throwing, so an id already
            // dwelling keeps its earlier expiry.
            db.insert("notification_dwelling", null, cv);
        }
    }

    @Override
    public void removeRegionIds(Set<String> ids) {
        SQLiteDatabase db = databaseHelper.getDatabase();
        for (String id: ids) {
            // Deletes by id across all region types.
            db.delete("notification_dwelling", "notification_id = ?", new String[]{ id });
        }
    }

    private static Option<Long> queryNextExpiry(SQLiteDatabase db) {
        Cursor regions = db.query("notification_dwelling", new String[]{"MIN(expires)"}, null, null, null, null, null);

        try {
            // MIN over an empty table still yields one row holding NULL
            if (regions.moveToFirst() && !regions.isNull(0)) {
                // Expiry is kept in seconds and scaled back to milliseconds; this is the soonest
                // expiry across all types.
                return new SomeOption<Long>(regions.getLong(0) * 1000);
            } else {
                return NoneOption.none();
            }
        } finally {
            regions.close();
        }
    }

    private Set<String> getDwellingIdsBefore(Date date, RegionType regionType) {

        SQLiteDatabase db = databaseHelper.getDatabase();
        Cursor regions = db.query("notification_dwelling", new String[]{"notification_id", "expires"}, regionTypeClause(regionType), null, null, null, null);

        try {
            Set<String> result = null;
            if (regions.moveToFirst()) {
                result = new HashSet<String>();

                while (!regions.isAfterLast()) {
                    // Stored seconds are scaled to milliseconds before comparing; a row expiring
                    // exactly at date is left out because before is strict.
                    if (date == null || new Date(regions.getLong(1) * 1000).before(date)) {
                        result.add(regions.getString(0));
                    }
                    regions.moveToNext();
                }

                // A non-empty result is read-only, and so is the shared empty set returned when
                // there are no rows.
                return Collections.unmodifiableSet(result);

            } else {
                return Collections.emptySet();
            }

        } finally {
            regions.close();
        }
    }

    @Override
    public Set<DatedKey> getZones(RegionType regionType) {
        SQLiteDatabase db = databaseHelper.getDatabase();
        Set<DatedKey> result = new HashSet<DatedKey>();
        Cursor regions = db.query("notification_dwelling", new String[]{"notification_id", "expires"}, regionTypeClause(regionType), null, null, null, null);

        try {
            if (regions.moveToFirst()) {
                while (!regions.isAfterLast()) {
                    // The expiry is passed on in stored seconds, not scaled to milliseconds as
                    // queryNextExpiry does.
                    result.add(new DatedKey(regions.getString(0), regions.getLong(1)));
                    regions.moveToNext();
                }

                // Callers get a modifiable set only when rows exist; the empty case returns the
                // read-only empty set.
                return result;
            } else {
                return Collections.emptySet();
            }
        } finally {
            regions.close();
        }
    }

    @Override
    public Set<String> getNearbyIds(RegionType regionType) {
        // Using the current clock time as the cutoff yields the ids whose dwelling period has
        // already ended.
        return getDwellingIdsBefore(clock.getDate(), regionType);
    }

    private static Set<String> queryLeaveIds(SQLiteDatabase db, RegionType regionType) {
        Set<String> result = new HashSet<String>();
        Cursor ids = db.query("user_has_to_leave", new String[]{"notification_id"}, regionTypeClause(regionType), null, null, null, null);

        try {
            if (ids.moveToFirst()) {
                while (!ids.isAfterLast()) {
                    result.add(ids.getString(0));
                    ids.moveToNext();
                }
            }
        } finally {
            if (ids != null) {
                ids.close();
            }
        }

        return result;

    }

    @Override
    public void addRegionId(String id, RegionType regionType) {
        SQLiteDatabase db = databaseHelper.getDatabase();

            ContentValues cv = new ContentValues();
            cv.put("notification_id", id);
            cv.put("region_type", regionType.code);
            // CONFLICT_IGNORE leaves an existing row untouched, including its region_type, when
            // the id is already present.
            db.insertWithOnConflict("user_has_to_leave", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    @Override
    public Set<String> getActiveIds(RegionType regionType) {
        SQLiteDatabase db = databaseHelper.getDatabase();
            return queryLeaveIds(db, regionType);
    }

    @Override
    public Set<String> getPendingIds(RegionType regionType) {
        // Union of entered ids and all dwelling ids of the type, expired or not; an id present in
        // both appears once.
        Set<String> ids = getRegionIds(regionType);
        Set<String> dwelling = getDwellingIdsBefore(null, regionType);
        Set<String> result = new HashSet<String>(dwelling.size() + ids.size());

        result.addAll(ids);
        result.addAll(dwelling);

        return result;
    }

    @Override
    public Set<RegionNotification> matchRegions(Collection<? extends RegionNotification> regions, RegionType regionType) {
        Set<RegionNotification> result = new HashSet<RegionNotification>();
        Set<String> ids = new HashSet<String>();

        for (RegionNotification n : regions) {
            // ids collects the regions with triggerOnExit false; leave rows of this type outside
            // that set are deleted below.
            if (!n.triggerOnExit) {
                ids.add(n.getUniqueId());
            }
        }

        SQLiteDatabase db = databaseHelper.getDatabase();
        // The leave set is read once before deleting, so the result still includes regions whose
        // leave rows are removed here, such as those with triggerOnExit true.
        Set<String> leaveIds = queryLeaveIds(db, regionType);

        try{
        // A failing delete is swallowed and ends the loop, skipping the remaining ids, but the
        // matching below still runs.
        for(String id : leaveIds) {
            if(!ids.contains(id)) {
                db.delete("user_has_to_leave", "notification_id = ?", new String[]{ id });
            }
        }
        }catch(Exception ex){
        }

        for (RegionNotification n : regions) {
            // Keeps the passed regions whose id had a leave row of this type when the call
            // started.
            if (leaveIds.contains(n.getUniqueId())) {
                result.add(n);
            }
        }
        return result;
    }
}
