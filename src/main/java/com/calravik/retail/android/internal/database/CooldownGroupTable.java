/*
 * Holds one cooldown value per group id, written with replace semantics, and deletes groups by a
 * list of ids.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * Cooldown groups by id, each with its cooldown in seconds.
 */
public final class CooldownGroupTable extends SqlTable {
    final SQLiteStatement insertStatement;

    public CooldownGroupTable(SQLiteDatabase database) {
        super(database);
        // INSERT OR REPLACE makes a second insert for the same id overwrite its value instead of
        // failing on the primary key.
        insertStatement = database.compileStatement("INSERT OR REPLACE INTO cooldown_group(id, value) VALUES (?, ?)");
    }

    public static void createTable(DatabaseHelper helper) {
        // A database below version 24 drops and recreates this table on upgrade, losing its rows.
        createTable(helper, "cooldown_group", "CREATE TABLE IF NOT EXISTS cooldown_group (id varchar NOT NULL PRIMARY KEY, value integer)", "CooldownGroupTable", 24);
    }

    @Override
    protected String tableName() {
        return "cooldown_group";
    }

    public void deleteRows(String[] ids) {
        // One placeholder is made per id and the ids are bound as arguments, so three ids give "IN
        // (?,?,?)".
        database.execSQL(SqlUtil.replacePlaceholders("DELETE FROM cooldown_group WHERE id IN (PARAMETERS)", ids.length), ids);
    }
}
