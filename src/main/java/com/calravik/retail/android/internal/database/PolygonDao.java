/*
 * Writes a region's polygon points, one row per point, all keyed by the owning notification's
 * internal id. Row ids come from an in-memory counter that is seeded from the table's row count
 * the first time it is needed. createTable registers the schema through SqlTable.createTable.
 */
package com.calravik.retail.android.internal.database;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.calravik.retail.android.internal.catalog.Record;
import com.calravik.retail.android.internal.catalog.Vec3;

public final class PolygonDao extends SqlTable {
    private SQLiteStatement insertStatement;
    /**
     * Zero means not loaded yet; while the table is still empty, each point queries the count
     * again until the first row sets the counter to 1.
     */
    private long rowCounter = 0; // read row count lazily

    public PolygonDao(final SQLiteDatabase database) {
        super(database);
        this.insertStatement = database.compileStatement(
                "INSERT INTO " + tableName() + "(id, notification_internal_id, latitude, longitude, match_range) " +
                        "VALUES (?, ?, ?, ?, ?)");
    }

    @Override
    protected final String tableName() {
        return "polygon";
    }

    public static void createTable(final DatabaseHelper helper) {
        createTable(helper, "polygon", "CREATE TABLE IF NOT EXISTS polygon (id INTEGER NOT NULL PRIMARY KEY, notification_internal_id integer NOT NULL, latitude real, longitude real, match_range integer);", "PolygonDao", 22);
    }
    /**
     * A record with no polygon points writes nothing.
     */
    public final void insertPolygons(final long notificationInternalId, final Record record) {
        final int polygonPointCount = record.getPolygonPointCount();
        if (polygonPointCount == 0) return;

        // One holder is passed to getPolygonPoint for every point.
        final Vec3 temp = new Vec3();
        for (int i = 0; i < polygonPointCount; i++) {
            if (rowCounter == 0) rowCounter = DatabaseUtils.queryNumEntries(database, tableName());
            final long id = ++rowCounter;

            final Vec3 pos = record.getPolygonPoint(temp, i);
            insertStatement.bindLong(1, id);
            insertStatement.bindLong(2, notificationInternalId);
            insertStatement.bindDouble(3, pos.getX());
            insertStatement.bindDouble(4, pos.getY());
            // The point's z value is stored in match_range.
            insertStatement.bindDouble(5, pos.getZ());

            insertStatement.execute();
        }
    }
}
