/*
 * Writes one segmentation rule per call for an existing campaign id, through a statement compiled
 * once and rebound for every row. An absent interval or occurrence count, given as -1, is stored
 * as NULL.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.calravik.retail.android.internal.catalog.Item;

/**
 * The segmentation rules of each campaign: key, value, property type, operator, and the optional interval and
 * occurrences of a frequency cap.
 */
public final class SegmentationPropertyTable extends SqlTable {
    final SQLiteStatement insertStatement;

    public SegmentationPropertyTable(SQLiteDatabase database) {
        super(database);
        // The seven columns here match bind indexes 1 to 7 in insert.
        insertStatement = database.compileStatement("INSERT INTO segmentation_property(campaignid, \"key\", value, property_type, operator, interval, occurrences) VALUES (?, ?, ?, ?, ?, ?, ?)");
    }

    public static void createTable(DatabaseHelper helper) {
        createTable(helper, "segmentation_property", "CREATE TABLE IF NOT EXISTS segmentation_property (campaignid integer NOT NULL, \"key\" varchar, value varchar, "
                + "property_type integer, operator integer, interval integer, occurrences integer, "
                + "FOREIGN KEY(campaignid) REFERENCES campaign(id) ON DELETE Cascade)", "SegmentationPropertyTable", 26);
    }

    @Override
    protected String tableName() {
        return "segmentation_property";
    }

    /**
     * Called from CampaignTable.insert after the campaign row exists. With foreign keys on, an
     * unknown campaignId makes execute fail.
     */
    void insert(long campaignId, Item item) {
        insertStatement.bindLong(1, campaignId);
        // Key and value are bound directly, and bindString rejects null, so both must be present.
        insertStatement.bindString(2, item.getKey());
        insertStatement.bindString(3, item.getValue());
        insertStatement.bindLong(4, item.getPropertyType());
        insertStatement.bindLong(5, item.getOperator());
        // All seven indexes are rebound on each call, so a previous rule's interval or occurrences
        // never leaks into the next row.
        bindOptional(6, item.getInterval());
        bindOptional(7, item.getOccurrences());
        insertStatement.execute();
    }

    /** -1 means absent and is stored as NULL. */
    private void bindOptional(int index, int value) {
        // An interval of -1 becomes NULL, while 0 is stored as 0.
        if (value == -1) {
            insertStatement.bindNull(index);
        } else {
            insertStatement.bindLong(index, value);
        }
    }
}
