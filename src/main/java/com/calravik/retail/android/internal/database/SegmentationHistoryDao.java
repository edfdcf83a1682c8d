/*
 * Keeps a history of segmentation ids with timestamps and counts them over time windows.
 * recordSegmentations adds one row per id at a given time, and countBySegmentation counts, for
 * each segmentation, the rows newer than that segmentation's own lookback interval. The composite
 * primary key on (segmentation_id, timestamp) allows at most one row per id per timestamp.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.model.SegmentationProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SegmentationHistoryDao {
    private static final String tag = SegmentationHistoryDao.class.getSimpleName();

    private final DatabaseHelper dbHelper;

    public SegmentationHistoryDao(final DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public static void createTable(final DatabaseHelper dbHelper) {
        SqlTable.createTable(
                dbHelper,
                "notification_segmentation_history",
                "CREATE TABLE IF NOT EXISTS notification_segmentation_history (" +
                        " segmentation_id TEXT NOT NULL," +
                        " timestamp INTEGER NOT NULL," +
                        " PRIMARY KEY(segmentation_id, timestamp)" +
                        ")",
                tag,
                24
        );
    }

    /**
     * Runs one grouped SELECT per segmentation, joined with UNION ALL. A segmentation with no rows
     * in its window has no key in the result map; it does not get zero. No segmentations give an
     * empty map.
     */
    public final Map<String, Integer> countBySegmentation(final Collection<SegmentationProperty> segmentations, final long timeStamp) {
        if (segmentations.isEmpty()) {
            return new HashMap<>();
        }
        final List<String> params = new ArrayList<>(segmentations.size() * 2);
        final StringBuilder queryBuilder = new StringBuilder();

        int counter = 1;

        for (final SegmentationProperty segmentationProperty : segmentations) {
            // An interval of 0 puts the cutoff at timeStamp itself, so only rows strictly newer
            // than that are counted.
            final int intervalSeconds = segmentationProperty.intervalSeconds.getOrDefault(0);
            queryBuilder.append("SELECT segmentation_id, count(*) FROM notification_segmentation_history WHERE ")
                    .append("segmentation_id=?")
                    .append(" AND ")
                    .append("timestamp > ?")
                    .append(" GROUP BY segmentation_id");

            params.add(segmentationProperty.key);
            // The 1000L keeps the conversion to milliseconds in long arithmetic. Example:
            // timeStamp 10,000,000 with 3600 seconds gives a cutoff of 6,400,000.
            params.add(Long.toString(timeStamp - (intervalSeconds * 1000L)));

            // UNION ALL is placed only between SELECTs, so three segmentations give two joins.
            if (counter < segmentations.size()) {
                queryBuilder.append(" UNION ALL ");
                counter++;
            }
        }

        final Map<String, Integer> occurrences = new HashMap<>(segmentations.size());
        // params hold a key and a cutoff per SELECT, in the same order as the placeholders.
        final Cursor cursor = dbHelper.getDatabase().rawQuery(queryBuilder.toString(), params.toArray(new String[params.size()]));
        try {
            while (cursor.moveToNext()) {
                // When the same key appears twice, the later row overwrites the earlier one in the
                // map.
                occurrences.put(cursor.getString(0), cursor.getInt(1));
            }
        } finally {
            cursor.close();
        }
        return occurrences;
    }

    public final void recordSegmentations(final List<String> segmentationIds, final long timeStamp) {
        final SQLiteDatabase db = dbHelper.getDatabase();
        for (final String segmentationId : segmentationIds) {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("segmentation_id", segmentationId);
            contentValues.put("timestamp", timeStamp);
            // Because of the primary key, a duplicate id at the same timestamp fails; insert
            // reports that by returning -1, and no row is added.
            db.insert("notification_segmentation_history", null, contentValues);
        }
    }
}
