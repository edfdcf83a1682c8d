package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.services.Monitor;

import java.util.Date;

/**
 * Local store of notification ids that have been opened recently.
 */
public final class NotificationOpenedStore implements Monitor {
    private final long ttlMillis;
    private final DatabaseHelper dbHelper;

    public NotificationOpenedStore(final DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
        // Ten minutes, which is 600000 ms.
        this.ttlMillis = 10 * 60 * 1000; // ms

        dbHelper.addMigration(new Migration() {
            @Override
            public final void create(final SQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS notifications_opened;");
                db.execSQL("CREATE TABLE notifications_opened (" +
                        "id VARCHAR (255) NOT NULL PRIMARY KEY, time INTEGER NOT NULL)");
            }

            @Override
            public final void upgrade(final SQLiteDatabase db, final int oldVersion) {
                // Stores older than version 6 are rebuilt empty.
                if (oldVersion < 6) {
                    create(db);
                }
            }
        });
    }

    /**
     * Mark notification as opened and associate id with specified time.
     *
     * @param notificationId exposed notification id.
     * @param time when was the notification opened? Important in order to be able to clean-up older entries.
     */
    @Override
    public final void record(final String notificationId, final Date time) {
        final SQLiteDatabase db = dbHelper.getDatabase();

        try {
            final ContentValues values = new ContentValues();
            values.put("id", notificationId);
            values.put("time", time.getTime());
            // Opening the same id twice violates the primary key. SQLiteDatabase.insert reports
            // that by returning -1 rather than throwing, so the first time stays stored.
            db.insert("notifications_opened", null, values);
        } catch (Exception ignored) {
        }
    }

    /**
     * @param notificationId exposed notification id
     * @return true if the notification has been opened "recently", false otherwise.
     */
    @Override
    public final boolean wasRecorded(final String notificationId, final Date now) {
        final SQLiteDatabase db = dbHelper.getDatabase();
        Cursor cursor = null;
        try {
            // Expired entries are purged before the lookup, so an id counts only for ttlMillis
            // after it was opened. Example: with now at 1,000,000 the purge removes rows with time
            // below 400,000.
            db.delete("notifications_opened", "time < ?", new String[]{
                    "" + (now.getTime() - ttlMillis)
            });

            cursor = db.query("notifications_opened", new String[]{"id"},
                    "id = ?", new String[]{notificationId}, null, null,
                    null);

            return cursor != null && cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public final void reset() {
        final SQLiteDatabase db = dbHelper.getDatabase();

        try {
            // Removes every entry regardless of age.
            db.delete("notifications_opened", null, null);
        } catch (Exception ignored) {
        }
    }
}
