/*
 * Writes one campaign row per insert through a statement compiled once and rebound each time. It
 * then writes the campaign's segmentation rules and timespans under the same new id. Ids come from
 * SqlTable's in-memory counter, loaded once from the table's largest id, rather than from SQLite.
 * The dependent tables must therefore be given the id this class returns.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.calravik.retail.android.internal.catalog.Catalog;
import com.calravik.retail.android.internal.catalog.Item;
import com.calravik.retail.android.internal.catalog.Timing;

/**
 * Campaigns: the server's campaign id, message, handler type, data, trigger and dwell settings, experiment and
 * validity period, with their segmentation rules and timespans.
 */
public final class CampaignTable extends SqlTable {
    private final SQLiteStatement insertStatement;
    private final SegmentationPropertyTable segmentationPropertyTable;
    private final TimespanStore timespanStore;

    public CampaignTable(SQLiteDatabase database, SegmentationPropertyTable segmentationPropertyTable, TimespanStore timespanStore) {
        super(database);
        this.segmentationPropertyTable = segmentationPropertyTable;
        this.timespanStore = timespanStore;
        // The column order here fixes the bind indexes used in insert, 1 to 12. Adding a column
        // means updating both this list and every bind.
        insertStatement = database.compileStatement("INSERT INTO campaign(id, server_id, message, data, handler_type, trigger_on_exit, "
                + "ignore_app_cooldown, dwelling_minutes, experiment_id, experiment_message_id, campaign_start_timestamp, "
                + "campaign_end_timestamp) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    }

    public static void createTable(DatabaseHelper helper) {
        createTable(helper, "campaign", "CREATE TABLE IF NOT EXISTS campaign (id INTEGER NOT NULL PRIMARY KEY, server_id varchar NOT NULL, "
                + "message varchar, data varchar, handler_type integer, trigger_on_exit boolean, ignore_app_cooldown boolean, "
                + "dwelling_minutes integer, experiment_id varchar, experiment_message_id integer, "
                + "campaign_start_timestamp integer, campaign_end_timestamp integer)", "CampaignTable", 26);
    }

    @Override
    protected String tableName() {
        return "campaign";
    }

    /** Loads the largest stored id, so new campaigns continue after it. */
    public void queryMaxId() {
        ensureLastIdLoaded();
    }

    /** Inserts the campaign with its segmentation rules and timespans; item is reused to read the rules. */
    public long insert(Catalog catalog, Item item) {
        // With a stored maximum of 41, the first insert gets 42 and the next 43, without reading
        // the table again.
        ensureLastIdLoaded();
        long id = ++lastId;
        insertStatement.bindLong(1, id);
        // The server id is bound directly, and SQLiteStatement.bindString rejects null, so a
        // campaign must have a server id. This matches the NOT NULL column.
        insertStatement.bindString(2, catalog.getServerId());
        bindString(3, catalog.getMessage());
        bindString(4, catalog.getData());
        insertStatement.bindLong(5, catalog.getHandlerType());
        insertStatement.bindLong(6, catalog.isTriggerOnExit() ? 1 : 0);
        insertStatement.bindLong(7, catalog.isIgnoreAppCooldown() ? 1 : 0);
        // A negative dwell time is stored as 0, so -5 becomes 0 while 10 stays 10.
        insertStatement.bindLong(8, Math.max(catalog.getDwellingMinutes(), 0));
        bindString(9, catalog.getExperimentId());
        // Bindings persist between executes, so every one of the 12 indexes is rebound on each
        // insert. A NULL is therefore bound explicitly rather than left unset.
        bindLong(10, catalog.getExperimentMessageId());
        bindLong(11, catalog.getCampaignStartTimestamp());
        bindLong(12, catalog.getCampaignEndTimestamp());
        insertStatement.execute();

        // These rows reference the campaign id through a cascading foreign key, so they must
        // follow the campaign row's execute. They are deleted when the campaign is.
        for (int i = 0; i < catalog.getSegmentationPropertyCount(); i++) {
            segmentationPropertyTable.insert(id, catalog.getSegmentationProperty(item, i));
        }
        for (int i = 0; i < catalog.getTimespanCount(); i++) {
            Timing timing = catalog.getTimespan(i);
            // Binds the timespan store's own statement directly, with id, start and end at indexes
            // 1 to 3.
            timespanStore.insertStatement.bindLong(1, id);
            timespanStore.insertStatement.bindLong(2, timing.getStart());
            timespanStore.insertStatement.bindLong(3, timing.getEnd());
            timespanStore.insertStatement.execute();
        }
        return id;
    }

    private void bindString(int index, String value) {
        if (value == null) {
            insertStatement.bindNull(index);
        } else {
            insertStatement.bindString(index, value);
        }
    }

    /** -1 means absent and is stored as NULL. */
    private void bindLong(int index, long value) {
        // Only exactly -1 becomes NULL; other negative values, such as -2, are stored as they are.
        if (value == -1) {
            insertStatement.bindNull(index);
        } else {
            insertStatement.bindLong(index, value);
        }
    }
}
