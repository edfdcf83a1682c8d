/*
 * Stores each region's trigger properties as key-value rows tied to a notification id, deleted
 * with it by the cascading foreign key.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * A region's trigger properties, one row per key, removed with their notification.
 */
public final class TriggerPropertiesTable extends SqlTable {
    final SQLiteStatement insertStatement;

    public TriggerPropertiesTable(SQLiteDatabase database) {
        super(database);
        // "key" is quoted because KEY is an SQLite keyword.
        insertStatement = database.compileStatement("INSERT INTO trigger_properties(notificationid, \"key\", value) VALUES (?, ?, ?)");
    }

    public static void createTable(DatabaseHelper helper) {
        // Databases below version 26 drop and recreate this table on upgrade. The cascade needs
        // the foreign keys enabled in DatabaseHelper.
        createTable(helper, "trigger_properties", "CREATE TABLE IF NOT EXISTS trigger_properties (notificationid integer NOT NULL, \"key\" varchar, value varchar, "
                + "FOREIGN KEY(notificationid) REFERENCES notification(id) ON DELETE Cascade)", "TriggerPropertiesTable", 26);
    }

    @Override
    protected String tableName() {
        return "trigger_properties";
    }
}
