package com.calravik.retail.android.internal.database;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the tables written while a Container is applied: the shared database handle, and ids handed out in
 * memory after the largest one stored.
 */
public abstract class SqlTable {
    protected final SQLiteDatabase database;
    /**
     * The largest id handed out so far. It is read from the table once, then only advanced in
     * memory.
     */
    protected long lastId;
    private boolean lastIdLoaded;

    protected SqlTable(SQLiteDatabase database) {
        this.database = database;
    }

    protected abstract String tableName();

    protected final void ensureLastIdLoaded() {
        if (!lastIdLoaded) {
            // IFNULL gives 0 for an empty table, so the first id handed out is 1.
            lastId = DatabaseUtils.longForQuery(database, "SELECT IFNULL(MAX(id), 0) FROM " + tableName(), null);
            lastIdLoaded = true;
        }
    }

    /** Registers a table whose create drops and recreates it, and which is recreated below the given version. */
    public static void createTable(DatabaseHelper helper, final String table, final String createStatement, String tag, final int version) {
        helper.addMigration(new Migration() {
            @Override
            public void create(SQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
                db.execSQL(createStatement);
            }

            @Override
            public void upgrade(SQLiteDatabase db, int oldVersion) {
                // For example, a table registered with version 26 is dropped and recreated when
                // upgrading from 25, and left alone when upgrading from 26 or later.
                if (oldVersion < version) {
                    create(db);
                }
            }
        });
    }
}
