/*
 * Stores one notification per call, together with the rows that hang off it. insert takes the next
 * id from the lastId counter kept by SqlTable, binds all 23 columns of a statement compiled once,
 * and then reuses that id to write a link row through linkDao and one row for each custom region
 * field and trigger property through the other tables' compiled statements. Every parameter index
 * is bound on each call, so no value from a previous insert can leak into the next.
 * deleteByCampaignAndGeofence removes rows by (server campaign id, geofence id) pairs, in batches
 * of at most 20 pairs.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.calravik.retail.android.internal.catalog.Badge;
import com.calravik.retail.android.internal.catalog.Note;
import com.calravik.retail.android.internal.catalog.Record;
import com.calravik.retail.android.internal.catalog.Stats;
import com.calravik.retail.android.internal.catalog.Vec2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NotificationDao extends SqlTable {
    /**
     * Compiled once and rebound on every insert; its placeholder order is the column list below.
     */
    private final SQLiteStatement insertStatement;
    /**
     * The link, geofence and property tables' public insertStatement fields are bound and executed
     * directly here; the first parameter of the geofence and property statements is this table's
     * notification id.
     */
    private final GeohashNotificationDao linkDao;
    private final CustomRegionFieldsTable geofenceDao;
    private final TriggerPropertiesTable propertyDao;

    public NotificationDao(final SQLiteDatabase database, final GeohashNotificationDao linkDao, final CustomRegionFieldsTable geofenceDao,
                    final TriggerPropertiesTable propertyDao) {
        super(database);
        this.linkDao = linkDao;
        this.geofenceDao = geofenceDao;
        // Indices 1 to 23 used in insert must follow this column order exactly.
        this.insertStatement = database.compileStatement("INSERT INTO notification(" +
                "id, campaignid, geofence_id, latitude, longitude, match_range, match_range_lat, match_range_long, " +
                "offered, delete_after_match, opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, " +
                "opening_hours_fri, opening_hours_sat, opening_hours_sun, beacon_uuid, beacon_major_id, beacon_minor_id, " +
                "region_label, is_polygon, is_external_region )" +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        this.propertyDao = propertyDao;
    }

    @Override
    protected final String tableName() {
        return "notification";
    }

    /**
     * position, stats, note and badge are handed to the record's getters, and whatever those
     * getters return is what gets bound; the returned value is the new row's id.
     */
    public final long insert(final Record record, final long campaignTableId, final long geohashNotificationTableId, final Vec2 position,
                final Stats stats, final Note note, final Badge badge) {
        ensureLastIdLoaded();
        // lastId advances before execute, so a failed insert still uses up this id.
        final long id = lastId = lastId + 1;

        insertStatement.bindLong(1, id);

        insertStatement.bindLong(2, campaignTableId);

        if (record.getGeofenceId() != null) {
            insertStatement.bindString(3, record.getGeofenceId());
        } else {
            insertStatement.bindNull(3);
        }

        // x is bound as latitude and y as longitude; a null position leaves both columns NULL.
        final Vec2 pos = record.getPosition(position);
        if (pos != null) {
            insertStatement.bindDouble(4, pos.getX());
            insertStatement.bindDouble(5, pos.getY());
        } else {
            insertStatement.bindNull(4);
            insertStatement.bindNull(5);
        }

        // -1 means the record has no match range.
        if (record.getMatchRange() != -1) {
            insertStatement.bindLong(6, record.getMatchRange());
        } else {
            insertStatement.bindNull(6);
        }

        // Example with a range of 500 m at latitude 60: 500 / 111111 gives about 0.0045 degrees of
        // latitude, and cos 60° = 0.5 gives 500 / 55555.5, about 0.0090 degrees of longitude. Near
        // the poles the cosine approaches zero, so the longitude span grows very large.
        if (record.getMatchRange() != -1 && pos != null) {
            // match range in meters converted to degrees of latitude
            insertStatement.bindDouble(7, record.getMatchRange() / 111111.0);
            // match range in meters converted to degrees of longitude at this latitude
            insertStatement.bindDouble(8, record.getMatchRange() / (Math.cos(Math.toRadians(pos.getX())) * 111111.0));
        } else {
            insertStatement.bindNull(7);
            insertStatement.bindNull(8);
        }

        insertStatement.bindNull(9); // offered is always stored as null
        insertStatement.bindNull(10); // delete_after_match is always stored as null

        // Any day that is zero is stored as NULL through bindLongOrNull.
        final Stats openingHours = record.getStats(stats);

        // With no opening hours, all seven day columns are NULL.
        if (openingHours != null) {
            bindLongOrNull(insertStatement, 11, openingHours.getOpeningHoursMon());
            bindLongOrNull(insertStatement, 12, openingHours.getOpeningHoursTue());
            bindLongOrNull(insertStatement, 13, openingHours.getOpeningHoursWed());
            bindLongOrNull(insertStatement, 14, openingHours.getOpeningHoursThu());
            bindLongOrNull(insertStatement, 15, openingHours.getOpeningHoursFri());
            bindLongOrNull(insertStatement, 16, openingHours.getOpeningHoursSat());
            bindLongOrNull(insertStatement, 17, openingHours.getOpeningHoursSun());
        } else {
            insertStatement.bindNull(11);
            insertStatement.bindNull(12);
            insertStatement.bindNull(13);
            insertStatement.bindNull(14);
            insertStatement.bindNull(15);
            insertStatement.bindNull(16);
            insertStatement.bindNull(17);
        }

        final String metadata = record.getBeaconUuid();
        // The beacon columns depend on the UUID: when it is present, the major id is always bound
        // and the minor id is NULL for -1; with no UUID, all three are NULL.
        if (metadata != null) {
            insertStatement.bindString(18, metadata);
            insertStatement.bindLong(19, record.getBeaconMajorId());
            if (record.getBeaconMinorId() != -1) {
                insertStatement.bindLong(20, record.getBeaconMinorId());
            } else {
                insertStatement.bindNull(20);
            }
        } else {
            insertStatement.bindNull(18);
            insertStatement.bindNull(19);
            insertStatement.bindNull(20);
        }

        // The region label must be non-null, because bindString rejects null.
        insertStatement.bindString(21, record.getRegionLabel());

        final boolean isPolygonRegion = record.getPolygonPointCount() > 0;
        insertStatement.bindLong(22, isPolygonRegion ? 1 : 0);

        // A record counts as an external region exactly when it carries trigger properties.
        boolean isExternalRegion = record.getTriggerPropertyCount() > 0;
        insertStatement.bindLong(23, isExternalRegion ? 1 : 0);

        insertStatement.execute();

        // Links the geohash row to the new notification id.
        linkDao.insertStatement.bindLong(1, geohashNotificationTableId);
        linkDao.insertStatement.bindLong(2, id);
        linkDao.insertStatement.execute();

        // Writes one key/value row per custom region field, keyed by the new id; null keys or
        // values would be rejected by bindString.
        for (int i = 0; i < record.getCustomRegionFieldCount(); i++) {
            final Note newNote = record.getCustomRegionField(note, i);
            geofenceDao.insertStatement.bindLong(1, id);
            geofenceDao.insertStatement.bindString(2, newNote.getKey());
            geofenceDao.insertStatement.bindString(3, newNote.getValue());
            geofenceDao.insertStatement.execute();
        }

        for (int i = 0; i < record.getTriggerPropertyCount(); i++) {
            final Badge newBadge = record.getTriggerProperty(badge, i);

            propertyDao.insertStatement.bindLong(1, id);
            propertyDao.insertStatement.bindString(2, newBadge.getKey());
            propertyDao.insertStatement.bindString(3, newBadge.getValue());
            propertyDao.insertStatement.execute();
        }

        // Equal to id, because lastId was set to id above.
        return lastId;
    }

    /**
     * Each pair is [server campaign id, geofence id], and an empty array does nothing. Example
     * with 45 pairs: the slices 0–20, 20–40 and 40–45 run as three DELETEs. Each slice has at most
     * 20 pairs, so the recursive call goes straight to building the query, and each statement
     * carries no more than 40 bound parameters.
     */
    public final void deleteByCampaignAndGeofence(final String[][] pairs) {
        if (pairs.length == 0) return;
        if (pairs.length > 20) { // delete in batches of at most 20 pairs
            // split up recursively
            int offset = 0;
            while (offset < pairs.length) {
                final String[][] modulo = Arrays.copyOfRange(pairs, offset, offset + Math.min(20, pairs.length - offset));
                deleteByCampaignAndGeofence(modulo);
                offset += 20;
            }
            return;
        }

        final StringBuilder builder = new StringBuilder("DELETE FROM ").append(tableName()).append(" WHERE ");

        final List<Object> params = new ArrayList<>(pairs.length * 2);
        for (int index = 0; index < pairs.length; index++) {
            final String serverCampaignId = pairs[index][0];
            final String geofenceId = pairs[index][1];

            // The campaign is matched through its server_id, which the subquery maps to the
            // internal campaign id stored in campaignid.
            builder.append("(campaignid IN (SELECT id FROM campaign WHERE server_id=?) AND geofence_id=?)");
            params.add(serverCampaignId);
            params.add(geofenceId);

            // OR is placed between clauses, never after the last one.
            final boolean isLastPair = index >= pairs.length - 1;
            if (!isLastPair) builder.append(" OR ");
        }

        // params alternate server campaign id and geofence id, matching the placeholder order.
        database.execSQL(builder.toString(), params.toArray());
    }

    /**
     * A zero is stored as NULL, so a zero value reads back the same as a missing one.
     */
    private static void bindLongOrNull(final SQLiteStatement statement, final int field, final long value) {
        if (value == 0) {
            statement.bindNull(field);
        } else {
            statement.bindLong(field, value);
        }
    }
}
