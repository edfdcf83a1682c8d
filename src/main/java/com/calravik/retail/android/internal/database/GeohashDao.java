/*
 * Writes rows of the geohash table, pairing a geohash value with its version and an id this class
 * assigns. insertGeohash takes ids from the lastId counter kept by SqlTable, loading it first
 * through ensureLastIdLoaded, and findOrInsertGeohash reuses an existing row with the same value
 * before inserting.
 */
package com.calravik.retail.android.internal.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.calravik.retail.android.internal.catalog.Group;

/**
 * Stores geohashes and their versions in the geohash table
 */
public final class GeohashDao extends SqlTable {
	private static final String tag = GeohashDao.class.getSimpleName();
	private SQLiteStatement insertStatement;

	public static void createTable(DatabaseHelper dbHelper) {
		SqlTable.createTable(dbHelper, "geohash",
				"CREATE TABLE IF NOT EXISTS geohash (id INTEGER NOT NULL PRIMARY KEY, version INTEGER NOT NULL, value varchar NOT NULL);\n",
				tag, 24);
	}

	public GeohashDao(SQLiteDatabase db) {
		super(db);
		// SQLite matches table names without regard to case, so Geohash here names the geohash
		// table.
		insertStatement = db
				.compileStatement("INSERT INTO Geohash(id, version, value) VALUES (?, ?, ?)");
	}

	public long insertGeohash(Group group) {
		ensureLastIdLoaded();
		// Ids are counted in memory, not read back from SQLite: with lastId 10 the row gets 11 and
		// lastId becomes 11.
		long id = lastId + 1;
		lastId = id;
		insertStatement.bindLong(1, id);
		insertStatement.bindLong(2, group.getVersion());
		insertStatement.bindString(3, group.getGeohash());
		insertStatement.execute();
		return id;
	}

	public long findOrInsertGeohash(Group group) {
		// A matching row's id is returned as is, and its stored version is not updated.
		Cursor c = database.query("geohash", new String[]{"id"}, "value = ?", new String[]{group.getGeohash()}, null, null, null);
		try {
			if(c.moveToFirst()) {
				return c.getLong(0);
			} else {
				return insertGeohash(group);
			}
		} finally {
			c.close();
		}
	}

	@Override
	protected String tableName() {
		return "geohash";
	}
}
