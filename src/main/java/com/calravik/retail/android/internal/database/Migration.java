/*
 * Schema hook: create builds tables; upgrade migrates from oldVersion.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;

public interface Migration {
    void create(SQLiteDatabase db);
    void upgrade(SQLiteDatabase db, int oldVersion);
}
