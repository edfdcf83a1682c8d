/*
 * Keeps two capped SQLite logs, one for sent notifications and one for sent geotriggers, each
 * keyed by match id. The constructor registers a migration with the DatabaseHelper that creates or
 * rebuilds both tables, and the read and write methods fetch the database from the helper on each
 * call. Writes store NaN coordinates, a -1 range and an empty region id as NULL, save the two
 * string maps as JSON text, then trim the table to its newest 100 rows. Reads map rows back
 * through CursorReader and a row mapper, giving NaN for NULL coordinates and -1 for a NULL opened
 * date.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.services.SentNotificationStore;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.SomeOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class SqliteSentStore implements SentNotificationStore {
  /**
   * Column names shared by both tables, used as ContentValues keys, in query selections and for
   * CursorReader lookups.
   */
  private static final String KEY_CID = "campaign_id";
  private static final String KEY_RID = "region_id";
  private static final String KEY_MID = "match_id";
  private static final String KEY_MESSAGE = "message";
  private static final String KEY_DATA = "data";
  private static final String KEY_NAME = "name";
  private static final String KEY_GLAT = "geofence_latitude";
  private static final String KEY_GLON = "geofence_longitude";
  private static final String KEY_RANGE = "match_range";
  private static final String KEY_HANDLER = "handler_type";
  private static final String KEY_LOC_TYPE = "region_type";
  private static final String KEY_EVENT = "trigger";
  private static final String KEY_DWELL_MINUTES = "dwelling_minutes";
  private static final String KEY_TRIGGER_PROPS = "trigger_properties";
  private static final String KEY_SENT = "date_sent";
  private static final String KEY_OPENED = "date_opened";
  private static final String KEY_MATCH_PAYLOAD = "match_payload";

  /**
   * Row cap that trimTable applies after each insert: with 100 rows stored, the 101st insert
   * removes the row with the oldest date_sent.
   */
  private static final int MAX_LOG_ENTRIES = 100;
  private static final String TABLE_NOTIFICATION_SENT = "notification_sent";
  private static final String TABLE_GEOTRIGGER_SENT = "geotrigger_sent";

  /**
   * Source of the SQLiteDatabase, which each method fetches again rather than holding it.
   */
  private final DatabaseHelper databaseHelper;

  public SqliteSentStore(DatabaseHelper databaseHelper) {
    this.databaseHelper = databaseHelper;
    // This migration owns both table schemas; create drops any existing tables first, so it also
    // serves to reset them.
    this.databaseHelper.addMigration(new Migration() {
      @Override
      public void create(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATION_SENT + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GEOTRIGGER_SENT + ";");
        // match_id is the primary key, so a second row with the same match id fails the
        // constraint. Region id, coordinates, range, trigger properties, opened date and match
        // payload are the only nullable columns.
        db.execSQL("CREATE TABLE notification_sent(" +
          KEY_MID + " TEXT PRIMARY KEY, " +
          KEY_CID + " TEXT NOT NULL, " +
          KEY_RID + " TEXT, " +
          KEY_MESSAGE + " TEXT NOT NULL, " +
          KEY_DATA + " TEXT NOT NULL, " +
          KEY_GLAT + " DOUBLE, " +
          KEY_GLON + " DOUBLE, " +
          KEY_RANGE + " INTEGER, " +
          KEY_HANDLER + " TEXT NOT NULL, " +
          KEY_LOC_TYPE + " TEXT NOT NULL, " +
          KEY_EVENT + " TEXT NOT NULL, " +
          KEY_DWELL_MINUTES + " INT NOT NULL, " +
          KEY_TRIGGER_PROPS + " TEXT, " +
          KEY_SENT + " INTEGER NOT NULL, " +
          KEY_OPENED + " INTEGER, " +
          KEY_MATCH_PAYLOAD + " TEXT)");
        // Same layout as notification_sent, but with name in place of message and no handler_type
        // column.
        db.execSQL("CREATE TABLE geotrigger_sent(" +
          KEY_MID + " TEXT PRIMARY KEY, " +
          KEY_CID + " TEXT NOT NULL, " +
          KEY_RID + " TEXT, " +
          KEY_NAME + " TEXT NOT NULL, " +
          KEY_DATA + " TEXT NOT NULL, " +
          KEY_GLAT + " DOUBLE, " +
          KEY_GLON + " DOUBLE, " +
          KEY_RANGE + " INTEGER, " +
          KEY_LOC_TYPE + " TEXT NOT NULL, " +
          KEY_EVENT + " TEXT NOT NULL, " +
          KEY_DWELL_MINUTES + " INT NOT NULL, " +
          KEY_TRIGGER_PROPS + " TEXT, " +
          KEY_SENT + " INTEGER NOT NULL, " +
          KEY_OPENED + " INTEGER NULL, " +
          KEY_MATCH_PAYLOAD + " TEXT )");
      }

      @Override
      public void upgrade(SQLiteDatabase db, int oldVersion) {
        // Before version 17 the tables are recreated empty, and the version-26 rebuild below still
        // runs on them, copying zero rows. For example, oldVersion 10 takes both branches, while
        // oldVersion 20 takes only the second.
        if (oldVersion < 17) {
          create(db);
        }
        if (oldVersion < 26) {
          // rebuild both tables with the current schema, copying over the columns of the older schema
          db.execSQL("CREATE TABLE geotrigger_sent_tmp(" +
            KEY_MID + " TEXT PRIMARY KEY, " +
            KEY_CID + " TEXT NOT NULL, " +
            KEY_RID + " TEXT, " +
            KEY_NAME + " TEXT NOT NULL, " +
            KEY_DATA + " TEXT NOT NULL, " +
            KEY_GLAT + " DOUBLE, " +
            KEY_GLON + " DOUBLE, " +
            KEY_RANGE + " INTEGER, " +
            KEY_LOC_TYPE + " TEXT NOT NULL, " +
            KEY_EVENT + " TEXT NOT NULL, " +
            KEY_DWELL_MINUTES + " INT NOT NULL, " +
            KEY_TRIGGER_PROPS + " TEXT, " +
            KEY_SENT + " INTEGER NOT NULL, " +
            KEY_OPENED + " INTEGER NULL," +
            KEY_MATCH_PAYLOAD + " TEXT )");
          // The legacy lists lack trigger_properties and match_payload, so copied rows get NULL in
          // those columns, which parseMap later reads as an empty map.
          String join = TextUtils.join(", ", legacyGeotriggerColumns);
          db.execSQL("INSERT INTO geotrigger_sent_tmp( " + join + " ) SELECT " + join + " FROM " + TABLE_GEOTRIGGER_SENT);
          // Dropping and then renaming leaves the rebuilt table under its original name, so
          // queries built from the table constants keep working.
          db.execSQL("DROP TABLE IF EXISTS " + TABLE_GEOTRIGGER_SENT);
          db.execSQL("ALTER TABLE geotrigger_sent_tmp RENAME TO " + TABLE_GEOTRIGGER_SENT);

          db.execSQL("CREATE TABLE notification_sent_tmp(" +
            KEY_MID + " TEXT PRIMARY KEY, " +
            KEY_CID + " TEXT NOT NULL, " +
            KEY_RID + " TEXT, " +
            KEY_MESSAGE + " TEXT NOT NULL, " +
            KEY_DATA + " TEXT NOT NULL, " +
            KEY_GLAT + " DOUBLE, " +
            KEY_GLON + " DOUBLE, " +
            KEY_RANGE + " INTEGER, " +
            KEY_HANDLER + " TEXT NOT NULL, " +
            KEY_LOC_TYPE + " TEXT NOT NULL, " +
            KEY_EVENT + " TEXT NOT NULL, " +
            KEY_DWELL_MINUTES + " INT NOT NULL, " +
            KEY_TRIGGER_PROPS + " TEXT, " +
            KEY_SENT + " INTEGER NOT NULL, " +
            KEY_OPENED + " INTEGER," +
            KEY_MATCH_PAYLOAD + " TEXT)");
          // Same copy as above, with join reused for the notification column list.
          join = TextUtils.join(", ", legacyNotificationColumns);
          db.execSQL("INSERT INTO notification_sent_tmp( " + join + ") SELECT " + join + " FROM " + TABLE_NOTIFICATION_SENT);
          db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATION_SENT);
          db.execSQL("ALTER TABLE notification_sent_tmp RENAME TO " + TABLE_NOTIFICATION_SENT);
        }
      }
    });
  }


  /**
   * Deletes every row of the table; any exception from the delete is swallowed, so callers get no
   * sign of failure.
   */
  private void clearTable(String tableName) {
    SQLiteDatabase database = databaseHelper.getDatabase();
    try {
      database.execSQL("DELETE FROM " + tableName);
    } catch (Exception e) {
      // failures are ignored
    }
  }

  @Override
  public void clearNotifications() {
    clearTable(TABLE_NOTIFICATION_SENT);
  }

  @Override
  public void clearGeotriggers() {
    clearTable(TABLE_GEOTRIGGER_SENT);
  }


  /**
   * Writes the opened time into the row whose match_id equals mid. When no row matches, zero rows
   * are updated and no error is raised; exceptions are swallowed.
   */
  private void updateDateOpened(String table, String mid, long dateOpenedEpoch) {
    SQLiteDatabase database = databaseHelper.getDatabase();
    try {

      ContentValues values = new ContentValues();
      values.put(KEY_OPENED, dateOpenedEpoch);

      database.update(table, values, KEY_MID + " = ?", new String[]{mid});

    } catch (Exception e) {
      // failures are ignored
    }
  }

  /**
   * Sets date_opened on the notification log row with this match id.
   */
  @Override
  public void recordSent(String mid, long dateOpenedEpoch) {
    updateDateOpened(TABLE_NOTIFICATION_SENT, mid, dateOpenedEpoch);
  }

  /**
   * Sets date_opened on the geotrigger log row with this match id.
   */
  @Override
  public void markSent(String mid, long dateOpenedEpoch) {
    updateDateOpened(TABLE_GEOTRIGGER_SENT, mid, dateOpenedEpoch);
  }


  /**
   * Looks up the notification row for a match id; the primary key allows at most one, so the list
   * from mapRows has zero or one entry. Query exceptions are not caught here, unlike in
   * getSentNotifications.
   */
  @Override
  public Option<SentNotification> getSentNotification(String mid) {
    SQLiteDatabase database = databaseHelper.getDatabase();

    Cursor cursor = database.query(
      TABLE_NOTIFICATION_SENT,
      notificationColumns,
      KEY_MID + " = ?",
      new String[]{mid}, null, null, null);

    try {
      // The reader is built from the same array that was passed as the query projection, so column
      // names map to the right cursor positions.
      CursorReader reader = new CursorReader(notificationColumns, cursor);
      ArrayList<SentNotification> notifications = reader.mapRows(new NotificationRowMapper());
      // An absent row becomes NoneOption; otherwise the first entry is wrapped in SomeOption.
      return notifications.isEmpty() ? NoneOption.<SentNotification>none() : new SomeOption<>(notifications.get(0));
    } finally {
      cursor.close();
    }
  }

  /**
   * Returns the first notification row matching both ids, with the query limited to one row, and
   * the arguments follow the selection order of rid then cid. Because = ? is never true for NULL,
   * a notification recorded with an empty region id, and so stored as NULL, is never found here.
   */
  @Override
  public Option<SentNotification> findSentNotification(String cid, String rid) {
    SQLiteDatabase database = databaseHelper.getDatabase();

    Cursor cursor = database.query(
      TABLE_NOTIFICATION_SENT,
      notificationColumns,
      KEY_RID + " = ? and " + KEY_CID + " = ? ",
      new String[]{rid, cid}, null, null, null, "1");
    try {
      CursorReader reader = new CursorReader(notificationColumns, cursor);
      ArrayList<SentNotification> notifications = reader.mapRows(new NotificationRowMapper());
      return notifications.isEmpty() ? NoneOption.<SentNotification>none() : new SomeOption<>(notifications.get(0));
    } finally {
      cursor.close();
    }
  }

  /**
   * Returns all logged notifications ordered by date_sent ascending, oldest first; any exception
   * during the query or the mapping yields an empty list.
   */
  @Override
  public ArrayList<SentNotification> getSentNotifications() {
    SQLiteDatabase database = databaseHelper.getDatabase();
    try {
      Cursor cursor = database.query(
        TABLE_NOTIFICATION_SENT,
        notificationColumns,
        null, null, null, null, KEY_SENT);
      try {
        CursorReader reader = new CursorReader(notificationColumns, cursor);
        return reader.mapRows(new NotificationRowMapper());
      } finally {
        cursor.close();
      }
    } catch (Exception e) {
      return new ArrayList<>(0);
    }
  }

  /**
   * Geotrigger counterpart of getSentNotifications, with the same ordering and the same empty list
   * on failure.
   */
  @Override
  public ArrayList<SentGeotrigger> getSentGeotriggers() {
    SQLiteDatabase database = databaseHelper.getDatabase();
    try {
      Cursor cursor = database.query(
        TABLE_GEOTRIGGER_SENT,
        geotriggerColumns,
        null, null, null, null, KEY_SENT /* sort order */);
      try {
        CursorReader reader = new CursorReader(geotriggerColumns, cursor);
        return reader.mapRows(new GeotriggerRowMapper());
      } finally {
        cursor.close();
      }
    } catch (Exception e) {
      return new ArrayList<>(0);
    }
  }

  /**
   * Deletes each row whose match_id is not among the 100 with the latest date_sent, so a table of
   * 100 rows or fewer is left unchanged.
   */
  private static void trimTable(SQLiteDatabase database, String table) {
    database.delete(table,
      KEY_MID + " NOT IN (SELECT " + KEY_MID + " FROM " + table + " ORDER BY " + KEY_SENT + " DESC LIMIT " + MAX_LOG_ENTRIES + ")",
      null);
  }

  /**
   * Columns of the notification log
   */
  private static final String[] notificationColumns = {
    KEY_CID,
    KEY_RID,
    KEY_MID,
    KEY_MESSAGE,
    KEY_DATA,
    KEY_GLAT,
    KEY_GLON,
    KEY_RANGE,
    KEY_HANDLER,
    KEY_LOC_TYPE,
    KEY_EVENT,
    KEY_DWELL_MINUTES,
    KEY_TRIGGER_PROPS,
    KEY_SENT,
    KEY_OPENED,
    KEY_MATCH_PAYLOAD
  };

  /**
   * Columns of the geotrigger log
   */
  private static final String[] geotriggerColumns = {
    KEY_CID,
    KEY_RID,
    KEY_MID,
    KEY_NAME,
    KEY_DATA,
    KEY_GLAT,
    KEY_GLON,
    KEY_RANGE,
    KEY_LOC_TYPE,
    KEY_EVENT,
    KEY_DWELL_MINUTES,
    KEY_TRIGGER_PROPS,
    KEY_SENT,
    KEY_OPENED,
    KEY_MATCH_PAYLOAD
  };

  /**
   * For migrations
   */
  private static final String[] legacyNotificationColumns = {
    KEY_CID,
    KEY_RID,
    KEY_MID,
    KEY_MESSAGE,
    KEY_DATA,
    KEY_GLAT,
    KEY_GLON,
    KEY_RANGE,
    KEY_HANDLER,
    KEY_LOC_TYPE,
    KEY_EVENT,
    KEY_DWELL_MINUTES,
    KEY_SENT,
    KEY_OPENED
  };

  /**
   * This list and legacyNotificationColumns above name the columns that exist in both the pre-26
   * tables and the rebuilt ones; the upgrade copies only these columns.
   */
  private static final String[] legacyGeotriggerColumns = {
    KEY_CID,
    KEY_RID,
    KEY_MID,
    KEY_NAME,
    KEY_DATA,
    KEY_GLAT,
    KEY_GLON,
    KEY_RANGE,
    KEY_LOC_TYPE,
    KEY_EVENT,
    KEY_DWELL_MINUTES,
    KEY_SENT,
    KEY_OPENED
  };

  /**
   * Turns one notification_sent row into a SentNotification, reading NULL coordinates as NaN and a
   * NULL opened date as -1, and passing trigger properties and match payload through parseMap.
   */
  private static final class NotificationRowMapper implements CursorReader.RowMapper<SentNotification> {
    @Override
    public SentNotification mapRow(CursorReader reader) {
      String cid = reader.getString(KEY_CID);
      String rid = reader.getString(KEY_RID);
      String mid = reader.getString(KEY_MID);
      double glat = reader.getDoubleOrNaN(KEY_GLAT);
      double glon = reader.getDoubleOrNaN(KEY_GLON);
      String message = reader.getString(KEY_MESSAGE);
      String data = reader.getString(KEY_DATA);
      int range = reader.getInt(KEY_RANGE);
      String handler = reader.getString(KEY_HANDLER);
      String locType = reader.getString(KEY_LOC_TYPE);
      String event = reader.getString(KEY_EVENT);
      int dwellMinutes = reader.getInt(KEY_DWELL_MINUTES);
      Map<String, String> triggerProperties = parseMap(reader.getString(KEY_TRIGGER_PROPS));
      long dateSent = reader.getLong(KEY_SENT);
      long dateOpened = reader.getLongOrMinusOne(KEY_OPENED);
      Map<String, String> matchPayload = parseMap(reader.getString(KEY_MATCH_PAYLOAD));
      return new SentNotification(
        cid, rid, mid,
        message, data,
        glat, glon, range,
        handler, locType, event,
        dwellMinutes, triggerProperties, dateSent, dateOpened, matchPayload);
    }
  }

  /**
   * Geotrigger counterpart of NotificationRowMapper; SentGeotrigger takes the trigger properties
   * before the dwell minutes, whereas SentNotification takes them after.
   */
  private static final class GeotriggerRowMapper implements CursorReader.RowMapper<SentGeotrigger> {
    @Override
    public SentGeotrigger mapRow(CursorReader reader) {
      String cid = reader.getString(KEY_CID);
      String rid = reader.getString(KEY_RID);
      String mid = reader.getString(KEY_MID);
      double glat = reader.getDoubleOrNaN(KEY_GLAT);
      double glon = reader.getDoubleOrNaN(KEY_GLON);
      String name = reader.getString(KEY_NAME);
      String data = reader.getString(KEY_DATA);
      int range = reader.getInt(KEY_RANGE);
      String locType = reader.getString(KEY_LOC_TYPE);
      String event = reader.getString(KEY_EVENT);
      Map<String, String> triggerProperties = parseMap(reader.getString(KEY_TRIGGER_PROPS));
      int dwellMinutes = reader.getInt(KEY_DWELL_MINUTES);
      long dateSent = reader.getLong(KEY_SENT);
      long dateOpened = reader.getLongOrMinusOne(KEY_OPENED);
      Map<String, String> matchPayload = parseMap(reader.getString(KEY_MATCH_PAYLOAD));
      return new SentGeotrigger(
        cid, rid, mid,
        name, data,
        glat, glon, range,
        locType, event, triggerProperties,
        dwellMinutes, dateSent, dateOpened, matchPayload);
    }
  }


  /**
   * Inserts one notification_sent row stamped with dateSent and no opened date, then trims the
   * table to its newest 100 rows; any exception inside the try is swallowed.
   */
  @Override
  public void recordNotification(FilterableNotification notification, long dateSent) {
    SQLiteDatabase database = databaseHelper.getDatabase();
    try {
      ContentValues values = new ContentValues();
      values.put(KEY_CID, notification.getCampaignId());
      // An empty region id is stored as NULL rather than as an empty string.
      if (!notification.getRegionId().isEmpty()) {
        values.put(KEY_RID, notification.getRegionId());
      } else {
        values.putNull(KEY_RID);
      }
      values.put(KEY_MID, notification.getMatchId());
      values.put(KEY_MESSAGE, notification.getMessage());
      values.put(KEY_DATA, notification.getData());
      // Sentinel values become NULL: a NaN coordinate or a match range of -1 is not stored as a
      // number, and reads turn a NULL coordinate back into NaN.
      if (!Double.isNaN(notification.getGeofenceLatitude())) {
        values.put(KEY_GLAT, notification.getGeofenceLatitude());
      } else {
        values.putNull(KEY_GLAT);
      }
      if (!Double.isNaN(notification.getGeofenceLongitude())) {
        values.put(KEY_GLON, notification.getGeofenceLongitude());
      } else {
        values.putNull(KEY_GLON);
      }
      if (notification.getMatchRange() != -1) {
        values.put(KEY_RANGE, notification.getMatchRange());
      } else {
        values.putNull(KEY_RANGE);
      }
      values.put(KEY_HANDLER, notification.getHandlerType());
      values.put(KEY_LOC_TYPE, notification.getRegionType());
      values.put(KEY_EVENT, notification.getTrigger());
      values.put(KEY_DWELL_MINUTES, notification.getDwellingMinutes());
      // Maps are stored as JSON text, and an empty map is stored as an empty string.
      values.put(KEY_TRIGGER_PROPS, serializeMap(notification.getTriggerProperties()));
      values.put(KEY_SENT, dateSent);
      // date_opened starts as NULL and is set later through recordSent.
      values.putNull(KEY_OPENED);
      values.put(KEY_MATCH_PAYLOAD, serializeMap(notification.getMatchPayload()));
      // A repeated match id is rejected by the primary key and the earlier row stays in place;
      // trimming still runs afterwards.
      database.insert(TABLE_NOTIFICATION_SENT, null, values);
      trimTable(database, TABLE_NOTIFICATION_SENT);
    } catch (Exception e) {
      // failures are ignored
    }
  }

  /**
   * Geotrigger counterpart of recordNotification: it stores the name instead of the message and
   * handler type, with the same NULL sentinels, JSON maps and trimming.
   */
  @Override
  public void recordGeotrigger(Geotrigger geotrigger, long dateSent) {
    SQLiteDatabase database = databaseHelper.getDatabase();
    try {
      ContentValues values = new ContentValues();
      values.put(KEY_CID, geotrigger.getCampaignId());
      if (!geotrigger.getRegionId().isEmpty()) {
        values.put(KEY_RID, geotrigger.getRegionId());
      } else {
        values.putNull(KEY_RID);
      }
      values.put(KEY_MID, geotrigger.getMatchId());
      values.put(KEY_NAME, geotrigger.getName());
      values.put(KEY_DATA, geotrigger.getData());

      if (!Double.isNaN(geotrigger.getGeofenceLatitude())) {
        values.put(KEY_GLAT, geotrigger.getGeofenceLatitude());
      } else {
        values.putNull(KEY_GLAT);
      }
      if (!Double.isNaN(geotrigger.getGeofenceLongitude())) {
        values.put(KEY_GLON, geotrigger.getGeofenceLongitude());
      } else {
        values.putNull(KEY_GLON);
      }
      if (geotrigger.getMatchRange() != -1) {
        values.put(KEY_RANGE, geotrigger.getMatchRange());
      } else {
        values.putNull(KEY_RANGE);
      }
      values.put(KEY_LOC_TYPE, geotrigger.getRegionType());
      values.put(KEY_EVENT, geotrigger.getTrigger());
      values.put(KEY_DWELL_MINUTES, geotrigger.getDwellingMinutes());
      values.put(KEY_TRIGGER_PROPS, serializeMap(geotrigger.getTriggerProperties()));
      values.put(KEY_SENT, dateSent);
      values.putNull(KEY_OPENED);
      values.put(KEY_MATCH_PAYLOAD, serializeMap(geotrigger.getMatchPayload()));
      database.insert(TABLE_GEOTRIGGER_SENT, null, values);
      trimTable(database, TABLE_GEOTRIGGER_SENT);
    } catch (Exception e) {
      // failures are ignored
    }
  }


  /**
   * Reverses serializeMap: null or empty text, or text that is not a JSON object, gives an empty
   * immutable map. Otherwise each key is read with getString into a new HashMap, so for example
   * {"a":"1"} gives a map of a to 1.
   */
  private static Map<String, String> parseMap(String json) {
    if(json == null || json.isEmpty()) {
      return Collections.emptyMap();
    }

    try {
      Map<String, String> map = new HashMap<>();

      JSONObject obj = new JSONObject(json);
      Iterator<String> i = obj.keys();

      while (i.hasNext()) {
        String key = i.next();
        String value = obj.getString(key);
        map.put(key, value);
      }

      return map;
    } catch (JSONException e) {
      return Collections.emptyMap();
    }
  }

  /**
   * An empty map becomes an empty string, which parseMap reads back as an empty map; any other map
   * becomes a JSON object string such as {"k":"v"}.
   */
  private static String serializeMap(Map<String, String> map) {
    if(map.isEmpty()) {
      return "";
    }

    return new JSONObject(map).toString();
  }
}
