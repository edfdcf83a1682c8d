/*
 * Defines the timespan table, which holds optional start and end timestamps per campaign id, with
 * a foreign key to campaign(id) declared ON DELETE CASCADE. createTable registers the table
 * through SqlTable and adds a migration that indexes campaignid, and the constructor compiles the
 * insert statement against the given database.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * Timespan table, with a prepared insert statement.
 */
public final class TimespanStore extends SqlTable {
  private static final String TAG      = TimespanStore.class.getSimpleName();
  /**
   * Compiled once from TIMESPAN_INSERT_STATEMENT; bind campaignid, then the start timestamp, then
   * the end timestamp, in that order.
   */
  SQLiteStatement insertStatement;

  public TimespanStore(SQLiteDatabase database) {
    super(database);
    insertStatement = database.compileStatement(TIMESPAN_INSERT_STATEMENT);
  }

  public static void createTable(DatabaseHelper databaseHelper) {
    SqlTable.createTable(databaseHelper, "timespan", TIMESPAN_CREATE_TABLE_STATEMENT, TAG, 24);
    databaseHelper.addMigration(new Migration() {
      @Override
      public void create(SQLiteDatabase db) {
        //populate with initial indices:
        db.execSQL("DROP INDEX IF EXISTS timespan_campaign_idx");
        // The drop just before this line makes create repeatable, so the index can be rebuilt
        // without a duplicate-name error.
        db.execSQL("CREATE INDEX timespan_campaign_idx ON timespan(" + CAMPAIGNID + ")");
      }

      @Override
      public void upgrade(SQLiteDatabase db, int oldVersion) {
        // Databases older than version 24 get the index here; newer ones already have it.
        if (oldVersion < 24) {
          create(db);
        }
      }
    });
  }

  @Override
  protected String tableName() {
    return "timespan";
  }

  private static final String CAMPAIGNID = "campaignid";
  private static final String STARTTIMESTAMP   = "startTimestamp";
  private static final String ENDTIMESTAMP     = "endTimestamp";

  private static final String TIMESPAN_CREATE_TABLE_STATEMENT =
    "CREATE TABLE IF NOT EXISTS timespan ("
      + CAMPAIGNID + " integer(6) NOT NULL, "
      + "\"" + STARTTIMESTAMP + "\" integer(12), "
      + "\"" + ENDTIMESTAMP + "\" integer(12), "
      + "FOREIGN KEY("+ CAMPAIGNID + ") REFERENCES campaign(id) ON DELETE Cascade"
      + ")";

  private static final String TIMESPAN_INSERT_STATEMENT =
    "INSERT INTO timespan(" + CAMPAIGNID + ", \"" + STARTTIMESTAMP + "\", \"" + ENDTIMESTAMP + "\")"
      + " VALUES (?, ?, ?)";
}
