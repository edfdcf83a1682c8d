/*
 * Stores notification statuses in notification_status as two generations per region type, told
 * apart by is_latest_match_run. saveTask writes rows with flag 1 for the match run being built,
 * updateTaskData edits them and resetTasksFor discards them; removeTasksFor deletes the previous
 * generation (flag 0) and promotes the flag 1 rows to 0. getTasks and getTasksFor read only flag 0
 * rows, so newly saved statuses stay invisible to readers until removeTasksFor runs for their
 * type. The table comes from NotificationStatusMigration, registered in the constructor.
 */
package com.calravik.retail.android.internal.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.services.TaskStore;
import com.calravik.retail.android.internal.model.NotificationStatus;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.SomeOption;

import java.util.ArrayList;
import java.util.List;

public final class NotificationStatusStore implements TaskStore {

    static final String TAG = NotificationStatusStore.class.getSimpleName();
    private final DatabaseHelper databaseHelper;
    final static String TABLE = "notification_status";

    final static String ID = "id";
    final static String GEOFENCE_NAME = "geofence_name";
    final static String TYPE = "type";
    final static String MESSAGE = "message";
    final static String REGION_ID = "region_id";
    final static String CAMPAIGN_ID= "campaign_id";
    final static String EXPERIMENT_ID= "experiment_id";
    final static String REASON = "reason";
    final static String DISTANCE= "distance";
    final static String TRIGGER_TYPE= "trigger_type";
    final static String MATCH_RANGE= "match_range";
    final static String LATITUDE = "latitude";
    final static String LONGITUDE = "longitude";
    final static String IS_LATEST_MATCH_RUN = "is_latest_match_run";
    /**
     * Caps getTasks at 20 rows, nearest first.
     */
    private final static int FETCH_LIMIT_PER_REFRESH = 20;

    public NotificationStatusStore(final DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
        this.databaseHelper.addMigration(new NotificationStatusMigration());
    }

    /** A saved status belongs to the match run being built. */
    @Override
    public void saveTask(final NotificationStatus notification) {
        try {
            final SQLiteDatabase db = databaseHelper.getDatabase();
            // is_latest_match_run is always written as 1, binding order follows the column list,
            // and latitude and longitude are stored as their string forms.
            db.execSQL("INSERT INTO " + TABLE + " ("
                            + ID + ", "
                            + GEOFENCE_NAME + ", "
                            + DISTANCE + ", "
                            + TYPE + ", "
                            + MESSAGE + ", "
                            + REGION_ID + ", "
                            + CAMPAIGN_ID + ", "
                            + EXPERIMENT_ID + ", "
                            + TRIGGER_TYPE + ", "
                            + REASON + ", "
                            + IS_LATEST_MATCH_RUN + ", "
                            + MATCH_RANGE + ", "
                            + LATITUDE + ", "
                            + LONGITUDE + ")"
                            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[] { notification.notificationId, notification.geofenceName, notification.distance,
                        notification.regionType.toString(), notification.message, notification.regionId.getOrDefault(null), notification.campaignId,
                        notification.experimentId, notification.triggerType, notification.reason, 1, notification.matchRange, notification.latitude.toString(), notification.longitude.toString() });
        } catch (SQLiteConstraintException sqe) {
            // Ignore if insertion failed because of primary key violation, notifications is already saved
        }
    }

    @Override
    public void resetTasksFor(RegionType type) {
        final SQLiteDatabase db = databaseHelper.getDatabase();
        // Drops only the in-progress generation of this type; the rows readers see are untouched.
        db.execSQL("DELETE FROM " + TABLE + " where " + IS_LATEST_MATCH_RUN + " = 1 and " + TYPE + "=?",
                new Object[] { type.toString() });

    }

    @Override
    public void updateTaskData(String taskId, String taskSentData) {
        final SQLiteDatabase db = databaseHelper.getDatabase();
        // Only the in-progress row for the id changes; a published row with flag 0 keeps its
        // reason.
        db.execSQL("UPDATE " + TABLE + " set " + REASON + " = ? where " + IS_LATEST_MATCH_RUN + " = 1 and " + ID + " = ?",
                new String[] { taskSentData, taskId });
    }

    @Override
    public void removeTasksFor(RegionType type) {
        final SQLiteDatabase db = databaseHelper.getDatabase();
        // The old generation must go first: flipping flag 1 rows to 0 while a flag 0 row with the
        // same id remains would break the (id, is_latest_match_run) key.
        db.execSQL("DELETE FROM " + TABLE + " where " + IS_LATEST_MATCH_RUN + " = 0 and " + TYPE + "=? ",
                new Object[] { type.toString() });
        db.execSQL("UPDATE " + TABLE + " set " + IS_LATEST_MATCH_RUN + " = 0 where " + IS_LATEST_MATCH_RUN + " = 1 and " + TYPE + "=? ",
                new Object[] { type.toString() });
    }

    @Override
    public Option<List<NotificationStatus>> getTasks() {

        final SQLiteDatabase db = databaseHelper.getDatabase();
        // The limit is bound as a string argument, and rows come back in ascending distance.
        final Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE + " where " + IS_LATEST_MATCH_RUN + " = 0 order by " + DISTANCE + "  asc limit ?",
                new String[] { Integer.toString(FETCH_LIMIT_PER_REFRESH) });
        try {
            List<NotificationStatus> notificationStatuses = new ArrayList<NotificationStatus>(FETCH_LIMIT_PER_REFRESH);
            while (cursor.moveToNext()) {
                notificationStatuses.add(readNotification(cursor));
            }
            // An empty result is reported as none rather than as an empty list.
            final Option<List<NotificationStatus>> notificationStatus =
                    notificationStatuses.isEmpty() ? NoneOption.<List<NotificationStatus>>none()
                            : new SomeOption<List<NotificationStatus>>(notificationStatuses);
            return notificationStatus;
        } finally {
            cursor.close();
        }
    }

    /**
     * Columns are read by position, relying on SELECT * returning them in the order the migration
     * declares; index 10 is is_latest_match_run, and region_id and match_range become none when
     * NULL.
     */
    private static NotificationStatus readNotification(Cursor cursor) {
        final NotificationStatus notificationStatus =
                new NotificationStatus(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getInt(2),
                        RegionType.fromString(cursor.getString(3)),
                        cursor.getString(4),
                        cursor.isNull(5) ? NoneOption.<String>none() : new SomeOption<String>(cursor.getString(5)),
                        cursor.getString(6),
                        cursor.getString(7),
                        cursor.getString(8),
                        cursor.getString(9),
                        cursor.getInt(10),
                        cursor.isNull(11) ? NoneOption.<Integer>none() : new SomeOption<Integer>(cursor.getInt(11)),
                        cursor.getString(12),
                        cursor.getString(13)
                );
        return notificationStatus;
    }

    @Override
    public List<NotificationStatus> getTasksFor(RegionType type) {

        final SQLiteDatabase db = databaseHelper.getDatabase();
        // Unlike getTasks, no limit or ordering applies; every published row of the type is
        // returned, possibly as an empty list.
        final Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE + " where " + IS_LATEST_MATCH_RUN + " = 0"
                        + " and " + TYPE + "= ?",
                new String[] { type.toString() });
        try {
            List<NotificationStatus> notificationStatuses = new ArrayList<NotificationStatus>();
            while (cursor.moveToNext()) {
                notificationStatuses.add(readNotification(cursor));
            }

            return notificationStatuses;
        } finally {
            cursor.close();
        }
    }

    @Override
    public void updateTaskStatus(String taskId, int new_distance) {

        final SQLiteDatabase db = databaseHelper.getDatabase();
        // No flag filter, so both generations of the id get the new distance, which moves them in
        // the getTasks ordering.
        db.execSQL("UPDATE " + TABLE + " set " + DISTANCE + " = ? where " + ID + " = ?", new Object[] { new_distance, taskId });

    }
}
