/*
 * Registers the migration for the geohash_notification link table, which pairs a geohash id with a
 * notification id, and keeps a compiled insert statement for that table. create drops both indexes
 * and the table before building them again, so it also serves as a reset. upgrade drops the
 * notifications and beacons tables and then calls create, but only for versions below 24.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * Links geohashes to notifications in the geohash_notification table
 */
public final class GeohashNotificationDao extends SqlTable {
	private static final String tag = GeohashNotificationDao.class.getSimpleName();
	final SQLiteStatement insertStatement;

	public static void createTable(DatabaseHelper dbHelper) {
		dbHelper.addMigration(new Migration(){
			@Override
			public void create(SQLiteDatabase db) {
				db.execSQL("DROP INDEX IF EXISTS geohash_notification_geohashid_idx");
				db.execSQL("DROP INDEX IF EXISTS geohash_notification_notification_idx");
				db.execSQL("DROP TABLE IF EXISTS geohash_notification;");
				// The composite primary key rejects the same pair twice, and both foreign keys
				// cascade, so deleting a geohash or notification row removes its links when SQLite
				// foreign key enforcement is on.
				db.execSQL("CREATE TABLE IF NOT EXISTS geohash_notification (geohashid integer(5) NOT NULL, notificationid integer(8) NOT NULL, PRIMARY KEY (geohashid, notificationid), FOREIGN KEY(geohashid) REFERENCES geohash(id) ON DELETE Cascade, FOREIGN KEY(notificationid) REFERENCES notification(id) ON DELETE Cascade)");

				db.execSQL("CREATE INDEX geohash_notification_geohashid_idx ON geohash_notification(geohashid)");
				db.execSQL("CREATE INDEX geohash_notification_notification_idx ON geohash_notification(notificationid)");
			}

			@Override
			public void upgrade(SQLiteDatabase db, int oldVersion) {
				// With oldVersion 23 the table and its indexes are rebuilt; 24 or above leaves
				// everything as is.
				if(oldVersion < 24) {
					db.execSQL("DROP TABLE IF EXISTS notifications");
					db.execSQL("DROP TABLE IF EXISTS beacons");

					create(db);
				}
			}
		});
	}

	public GeohashNotificationDao(SQLiteDatabase db) {
		super(db);
		this.insertStatement = db.compileStatement("INSERT INTO geohash_notification(geohashid, notificationid) VALUES (?, ?)");
	}

	@Override
	protected String tableName() {
		return "geohash_notification";
	}
}
