package com.calravik.retail.android.internal.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's SQLite database. Each store registers its Migration before the database is first opened; a new
 * database runs every create, an older one every upgrade with its version. Foreign keys are on, so deletes
 * cascade as the schemas declare. The database stays open once opened.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
    static final String NAME = "plot.db";
    /**
     * Raising this runs every registered upgrade with the old version. Each table registered with
     * a higher version is then recreated.
     */
    static final int VERSION = 28;

    private final List<Migration> migrations = new ArrayList<>();
    private SQLiteDatabase database;

    public DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    /**
     * Must be called before the first getDatabase, since create and upgrade only see the
     * migrations registered by then.
     */
    public synchronized void addMigration(Migration migration) {
        migrations.add(migration);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Runs on every open, before create or upgrade, so the declared cascades apply on every
        // connection.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public synchronized void onCreate(SQLiteDatabase db) {
        for (Migration migration : migrations) {
            migration.create(db);
        }
    }

    @Override
    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (Migration migration : migrations) {
            migration.upgrade(db, oldVersion);
        }
    }

    /** The open database, opened (and created or upgraded) on first use. */
    public synchronized SQLiteDatabase getDatabase() {
        // Reopens the database if the handle has been closed.
        if (database == null || !database.isOpen()) {
            database = getWritableDatabase();
        }
        return database;
    }

    public synchronized void beginTransaction() {
        getDatabase().beginTransaction();
    }

    /** Commits the work done since beginTransaction. */
    public synchronized void endTransaction() {
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Keeps the database open: the settings are read on any thread while the worker runs its batches, and SQLite's
     * connection pool serves them all for the life of the process.
     */
    @Override
    public synchronized void close() {
    }
}
