/*
 * Builds the notification_status table from the column names defined in NotificationStatusStore,
 * dropping any existing copy first so create always starts from an empty table.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;

final class NotificationStatusMigration implements Migration {
    @Override
    public void create(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + NotificationStatusStore.TABLE + ";");
        // The composite key lets one id have two rows, one with is_latest_match_run 1 and one with
        // 0; readNotification reads columns by position, so this order must match it.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + NotificationStatusStore.TABLE+ "("
                + NotificationStatusStore.ID + " TEXT NOT NULL, "
                + NotificationStatusStore.GEOFENCE_NAME + " TEXT NOT NULL, "
                + NotificationStatusStore.DISTANCE + " INTEGER NOT NULL, "
                + NotificationStatusStore.TYPE + " TEXT NOT NULL, "
                + NotificationStatusStore.MESSAGE + " TEXT , "
                + NotificationStatusStore.REGION_ID + " TEXT NOT NULL, "
                + NotificationStatusStore.CAMPAIGN_ID + " TEXT NOT NULL, "
                + NotificationStatusStore.EXPERIMENT_ID + " TEXT, "
                + NotificationStatusStore.TRIGGER_TYPE + " TEXT , "
                + NotificationStatusStore.REASON + " TEXT,"
                + NotificationStatusStore.IS_LATEST_MATCH_RUN + " INTEGER NOT NULL,"
                + NotificationStatusStore.MATCH_RANGE+ " INTEGER NOT NULL, "
                + NotificationStatusStore.LATITUDE + " TEXT NOT NULL, "
                + NotificationStatusStore.LONGITUDE + " TEXT NOT NULL, "
                + "PRIMARY KEY (" + NotificationStatusStore.ID + ", " + NotificationStatusStore.IS_LATEST_MATCH_RUN + ")" + " ) ");
    }

    @Override
    public void upgrade(SQLiteDatabase db, int oldVersion) {
        // Any database older than version 24 is rebuilt through create, losing all stored
        // statuses.
        if (oldVersion < 24) {
            create(db);
        }
    }
}
