/*
 * Stores each region's key-value fields as rows tied to a notification id, which the foreign key
 * deletes along with the notification.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * A region's own key-value fields, one row per key, removed with their notification.
 */
public final class CustomRegionFieldsTable extends SqlTable {
    final SQLiteStatement insertStatement;

    public CustomRegionFieldsTable(SQLiteDatabase database) {
        super(database);
        // "key" is quoted because KEY is an SQLite keyword.
        insertStatement = database.compileStatement("INSERT INTO custom_region_fields(notificationid, \"key\", value) VALUES (?, ?, ?)");
    }

    public static void createTable(DatabaseHelper helper) {
        // The cascade relies on foreign keys being switched on in DatabaseHelper.onConfigure.
        // Databases below version 26 drop and recreate this table on upgrade.
        createTable(helper, "custom_region_fields", "CREATE TABLE IF NOT EXISTS custom_region_fields (notificationid integer NOT NULL, \"key\" varchar, value varchar, "
                + "FOREIGN KEY(notificationid) REFERENCES notification(id) ON DELETE Cascade)", "CustomRegionFieldsTable", 26);
    }

    @Override
    protected String tableName() {
        return "custom_region_fields";
    }
}
