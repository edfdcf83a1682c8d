/*
 * Defines the notification table and moves older databases onto it. create drops the index and the
 * table, then recreates the 23-column table that NotificationDao inserts into, plus an index on
 * id. For oldVersion below 24, upgrade drops the tables notifications and beacons and calls
 * create. For oldVersion below 25, it copies the rows into notification_tmp with the same schema
 * and swaps that table in. A database older than 24 runs both steps, so the copy runs on a table
 * that is already empty.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;

public final class NotificationTableMigration implements Migration {
    @Override
    public final void create(final SQLiteDatabase db) {

        db.execSQL("DROP INDEX IF EXISTS notification_id_idx");
        db.execSQL("DROP TABLE IF EXISTS notification;");
        db.execSQL("CREATE TABLE IF NOT EXISTS notification (id INTEGER NOT NULL PRIMARY KEY, campaignid integer NOT NULL, " +
                "geofence_id varchar, latitude real, longitude real, match_range integer, match_range_lat real, match_range_long real, " +
                "offered boolean, delete_after_match boolean, " +
                "opening_hours_mon integer, opening_hours_tue integer, opening_hours_wed integer, opening_hours_thu integer, " +
                "opening_hours_fri integer, opening_hours_sat integer, opening_hours_sun integer, " +
                "beacon_uuid varchar, beacon_major_id integer, beacon_minor_id integer, " +
                "region_label varchar, " +
                "is_polygon boolean, is_external_region boolean " +
                ");");
        db.execSQL("CREATE INDEX notification_id_idx ON notification(id)");
    }

    @Override
    public final void upgrade(final SQLiteDatabase db, final int oldVersion) {
        if (oldVersion < 24) {
            // Removes these tables before the fresh notification table is built.
            db.execSQL("DROP TABLE IF EXISTS notifications");
            db.execSQL("DROP TABLE IF EXISTS beacons");
            create(db);
        }
        if (oldVersion < 25) {
            // rebuild the notification table with the current schema, keeping its rows
            db.execSQL("CREATE TABLE IF NOT EXISTS notification_tmp (id INTEGER NOT NULL PRIMARY KEY, campaignid integer NOT NULL, " +
                    "geofence_id varchar, latitude real, longitude real, match_range integer, match_range_lat real, match_range_long real, " +
                    "offered boolean, delete_after_match boolean, " +
                    "opening_hours_mon integer, opening_hours_tue integer, opening_hours_wed integer, opening_hours_thu integer, " +
                    "opening_hours_fri integer, opening_hours_sat integer, opening_hours_sun integer, " +
                    "beacon_uuid varchar, beacon_major_id integer, beacon_minor_id integer, " +
                    "region_label varchar, " +
                    "is_polygon boolean, is_external_region boolean " +
                    ");");
            // SELECT * copies by position, so the column order here must match the notification
            // table's.
            db.execSQL("INSERT INTO notification_tmp SELECT * FROM notification");
            db.execSQL("DROP INDEX IF EXISTS notification_id_idx");
            db.execSQL("DROP TABLE IF EXISTS notification");
            // The index was dropped along with the old table, so it is recreated on the renamed
            // one.
            db.execSQL("ALTER TABLE notification_tmp RENAME TO notification");
            db.execSQL("CREATE INDEX notification_id_idx ON notification(id)");
        }
    }
}
