/*
 * Keeps a rolling history of recent device locations in the SQLite table locationhistory and
 * derives movement figures from it. setLocation trims the table before each insert, and isReady,
 * getMeanSpeed and isMoving read the newest rows back through queryRecentLocations, which returns
 * them oldest first. The two sample counts set the window sizes: five rows for readiness and
 * speed, ten for the overlap test, and the larger of the two caps the table size. The table is
 * defined by a migration registered with the shared DatabaseHelper in the constructor.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.calravik.retail.android.internal.services.Clock;
import com.calravik.retail.android.internal.services.LocationState;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.util.GeoUtils;
import com.calravik.retail.android.internal.util.Preconditions;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class LocationHistoryStore implements LocationState {
    private final DatabaseHelper databaseHelper;
    private final Clock clock;

    private final int speedSampleCount;
    private final int accuracySampleCount;

    public LocationHistoryStore(final DatabaseHelper databaseHelper, final Clock clock) {
        Preconditions.checkNotNull(databaseHelper);
        Preconditions.checkNotNull(clock);
        this.databaseHelper = databaseHelper;
        this.clock = clock;
        // Fixed window sizes; with 5 and 10 the table is held to at most 10 rows, the larger of
        // the two.
        this.speedSampleCount = 5;
        this.accuracySampleCount = 10;

        databaseHelper.addMigration(new Migration() {
            @Override
            public void create(SQLiteDatabase db) {
                // create drops any existing table first, so both a fresh database and the upgrade
                // path below start with an empty history.
                db.execSQL("DROP TABLE IF EXISTS locationhistory;");
                db.execSQL("CREATE TABLE locationhistory ( " +
                        "timestamp INTEGER, " +
                        "latitude REAL, " +
                        "longitude REAL, " +
                        "accuracy INTEGER);"
                );
            }

            @Override
            public void upgrade(SQLiteDatabase db, int oldVersion) {
                // Databases older than version 2 get the table rebuilt, discarding stored samples;
                // newer versions are left as they are.
                if (oldVersion < 2) {
                    create(db);
                }
            }
        });

    }

    /**
     * Stores the location in the current SQLiteDatabase
     * If the history list already contains the max amount of entries
     * it will remove the oldest entries.
     */
    @Override
    public void setLocation(GeoLocationWithAccuracy location) {
        SQLiteDatabase db = databaseHelper.getDatabase();
        try {
            long sampleCount = DatabaseUtils.queryNumEntries(db, "locationhistory");
            long maxCount = Math.max(speedSampleCount, accuracySampleCount);
            // Trims before inserting so the count ends at maxCount: with 10 rows stored, toRemove
            // is 10 - 10 + 1 = 1; with 12 rows it is 3, leaving 9 plus the new one.
            if (sampleCount >= maxCount) {
                long toRemove = sampleCount - maxCount + 1;
                // The lowest rowids are taken as the oldest samples, matching the rowid DESC order
                // used when reading them back.
                db.execSQL("DELETE FROM locationhistory WHERE rowid IN (SELECT rowid FROM locationhistory ORDER BY rowid ASC LIMIT " + toRemove + ")");
            }

            ContentValues cv = new ContentValues();
            // The timestamp comes from the injected clock at insert time, not from the location,
            // and getMeanSpeed uses it as each sample's time.
            cv.put("timestamp", clock.getDate().getTime());
            cv.put("latitude", location.getLatitude());
            cv.put("longitude", location.getLongitude());
            // Accuracy goes into an INTEGER column and is read back later with getFloat.
            cv.put("accuracy", location.accuracy);
            db.insert("locationhistory", null, cv);
        } catch (Exception ex) {
        }
    }

    /**
     * Checks if there are at least speedSampleCount values in the database
     * and will consider it ready to do the math.
     *
     * @return true ready or false not ready
     */
    @Override
    public boolean isReady() {
        return sampleCount() >= speedSampleCount;
    }

    /**
     * Calculates the average speed based on the locations 'buffered' and
     * returns their value
     *
     * @return the average speed in distance units per second, or 0 when no time has elapsed.
     */
    @Override
    public double getMeanSpeed() {

        // Up to five samples, oldest first; with zero or one row no gap is summed, duration stays
        // 0 and the result is 0.
        List<Location> entries = getRecentLocations(speedSampleCount);
        double distance = 0;
        long duration = 0;
        Location previous = null;
        for (Location location : entries) {
            if (previous != null) {
                double d = GeoUtils.haversineDistance(previous.getLatitude(), previous.getLongitude(),
                        location.getLatitude(), location.getLongitude());

                // abs keeps each gap non-negative even if the clock went backwards between two
                // samples.
                long t = Math.abs(location.getTime() - previous.getTime());

                distance += d;
                duration += t;
            }
            previous = location;
        }
        if (duration > 0) {
            // Example: five samples 10 s apart covering 50 distance units in total give 4 gaps, a
            // duration of 40000 ms, and 50 / 40.0 = 1.25 per second.
            return distance / (duration / 1000.0D);
        } else {
            return 0.0D;
        }
    }

    /**
     * Based on the accuracy sample checks whether every pair of recent locations
     * lies within the sum of their accuracies.
     *
     * @return boolean true when all compared locations overlap within their accuracy,
     * false when any pair does not or when there are not enough samples.
     */
    @Override
    public boolean isMoving() {
        // With fewer than ten rows the overlap test is not run at all.
        if (sampleCount() < accuracySampleCount) {
            return false;
        }

        List<Location> samples = getRecentLocations(accuracySampleCount);
        boolean moving = true;
        // Both iterators walk from the newest sample backwards; for the i-th newest outer sample
        // the inner loop visits the i samples newer than it, so each pair is compared once, 45
        // comparisons for ten samples.
        ListIterator<Location> outer = samples.listIterator(samples.size());
        for (int i = 0; i < accuracySampleCount && outer.hasPrevious() && moving; i++) {
            Location outerLocation = outer.previous();
            ListIterator<Location> inner = samples.listIterator(samples.size());
            for (int j = 0; j < i && inner.hasPrevious() && moving; j++) {
                Location innerLocation = inner.previous();
                double distance =
                    GeoUtils.haversineDistance(outerLocation.getLatitude(), outerLocation.getLongitude(),
                            innerLocation.getLatitude(), innerLocation.getLongitude());

                // The first pair farther apart than the sum of both accuracies sets moving to
                // false, which also ends both loops through their conditions.
                if(distance <= outerLocation.getAccuracy() + innerLocation.getAccuracy()){
                    moving = true;
                } else {
                    moving = false;
                }
            }
        }
        return moving;
    }

    private long sampleCount() {
        SQLiteDatabase db = databaseHelper.getDatabase();
        return DatabaseUtils.queryNumEntries(db, "locationhistory");
    }

    private List<Location> getRecentLocations(int limit) {
        return queryRecentLocations(limit, databaseHelper.getDatabase());
    }

    private static List<Location> queryRecentLocations(int limit, SQLiteDatabase db){
        List<Location> locations = new LinkedList<Location>();
        // Sorting newest first lets the LIMIT keep the most recent rows; cursor positions 0 to 3
        // follow this projection.
        Cursor cursor = db.query("locationhistory", new String[] { "timestamp","latitude", "longitude", "accuracy" }, null, null, null, null, "rowid DESC", String.valueOf(limit));
        try {

            if(cursor.moveToFirst()){
                while(!cursor.isAfterLast()){
                    Location location = new Location("SQLite");
                    location.setTime(cursor.getLong(0));
                    location.setLatitude(cursor.getDouble(1));
                    location.setLongitude(cursor.getDouble(2));
                    location.setAccuracy(cursor.getFloat(3));

                    locations.add(location);

                    cursor.moveToNext();
                }
            }
            // Reversed so callers receive the samples ordered from oldest to newest.
            Collections.reverse(locations);

        } finally{
            cursor.close();
        }
        return locations;
    }
}
