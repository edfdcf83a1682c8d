/*
 * Applies a synced Container to the local database in one transaction and returns the beacon UUIDs
 * it found as a TagSet. apply builds every table helper over the same database handle, first
 * deletes stale data, then writes rules, counters, campaigns, geohashes with their notifications
 * and polygons, and last the server-side properties. The live flag picks the deletion strategy: a
 * live container removes only notifications named by its records, any other removes whole
 * geohashes and the rows that hang from them. Campaigns are inserted before geohashes because
 * notification rows need the campaign row ids from buildIdMap.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.services.TagSet;
import com.calravik.retail.android.internal.catalog.Badge;
import com.calravik.retail.android.internal.catalog.Catalog;
import com.calravik.retail.android.internal.catalog.Container;
import com.calravik.retail.android.internal.catalog.Counter;
import com.calravik.retail.android.internal.catalog.Group;
import com.calravik.retail.android.internal.catalog.Item;
import com.calravik.retail.android.internal.catalog.Note;
import com.calravik.retail.android.internal.catalog.Record;
import com.calravik.retail.android.internal.catalog.Stats;
import com.calravik.retail.android.internal.catalog.Tag;
import com.calravik.retail.android.internal.catalog.Vec2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GeohashSyncer {
    private final DatabaseHelper dbHelper;
    private final Preferences settings;

    public GeohashSyncer(DatabaseHelper dbHelper, Preferences settings) {
        this.dbHelper = dbHelper;
        this.settings = settings;
    }

    /**
     * All DAOs share one database handle, and every write runs between beginTransaction and
     * endTransaction. An exception before endTransaction rolls the transaction back.
     */
    public TagSet apply(Container container) {
        SQLiteDatabase db = dbHelper.getDatabase();
        dbHelper.beginTransaction();
        try {
            // NotificationDao receives the link, custom field and trigger property helpers, and
            // CampaignTable the segmentation and timespan ones, so all of them write through the
            // same handle.
            GeohashNotificationDao geohashNotificationDao = new GeohashNotificationDao(db);
            GeohashDao geohashDao = new GeohashDao(db);
            CustomRegionFieldsTable customRegionFieldsTable = new CustomRegionFieldsTable(db);
            TriggerPropertiesTable triggerPropertiesTable = new TriggerPropertiesTable(db);
            NotificationDao notificationDao = new NotificationDao(db,
                    geohashNotificationDao,
                    customRegionFieldsTable,
                    triggerPropertiesTable);
            SegmentationPropertyTable segmentationPropertyTable = new SegmentationPropertyTable(db);
            TimespanStore timespanStore = new TimespanStore(db);
            CampaignTable campaignTable =
                    new CampaignTable(db,segmentationPropertyTable, timespanStore);
            CooldownGroupTable cooldownGroupTable = new CooldownGroupTable(db);
            PolygonDao polygonDao = new PolygonDao(db);

            boolean live = container.isLive();
            if(live) {
                // Maps campaign id to campaign server id, so a group record's campaign id can find
                // the campaign it belongs to.
                Map<Long, String> campaignServerIds = new HashMap<>();
                for (int i = 0; i < container.getRecordCount(); i++) {
                    Catalog record = container.getRecord(i);
                    long id = record.getId();

                    String name = record.getServerId();
                    campaignServerIds.put(id, name);
                }

                // Each entry pairs a campaign server id with a geofence id: a record with campaign
                // 5 and geofence G becomes the server id of campaign 5 followed by G.
                List<String[]> recordsToDelete = new ArrayList<>();
                for (int i = 0; i < container.getGroupCount(); i++) {
                    Group group = container.getGroup(i);
                    for (int j = 0; j < group.getRecordCount(); j++) {
                        Record record = group.getRecord(j);
                        long campaignId = record.getCampaignId();
                        String geofence = record.getGeofenceId();

                        String campaignName = campaignServerIds.get(campaignId);
                        // Records whose campaign id matches no campaign are left out, so their old
                        // notifications stay.
                        if(campaignName != null) {
                            recordsToDelete.add(new String[]{campaignName, geofence});
                        }
                    }
                }

                // With no matching records the array passed here is empty.
                notificationDao.deleteByCampaignAndGeofence(recordsToDelete.toArray(new String[0][]));
            } else {
                // Every geohash value in the container is deleted first, before insertGeohash
                // later adds fresh rows for these groups.
                for (int i = 0; i < container.getGroupCount(); i++) {
                    String geohash = container.getGroup(i).getGeohash();
                    geohashDao.database.execSQL("DELETE FROM geohash WHERE value=?", new String[]{geohash});
                }

                // Notifications left with no geohash_notification row are removed, then polygons
                // whose notification no longer exists.
                notificationDao.database.execSQL(
                        "DELETE FROM notification WHERE id IN ("
                                + "    SELECT id FROM notification n"
                                + " LEFT OUTER JOIN geohash_notification gn ON n.id = gn.notificationid"
                                + " WHERE gn.notificationid IS NULL"
                                + " )" );
                polygonDao.database.execSQL("DELETE FROM polygon WHERE notification_internal_id NOT IN ( "
                        + "SELECT id FROM notification"
                        + ")");
                campaignTable.queryMaxId();
            }

            writeRules(container, notificationDao, campaignTable);

            // Replace the stored counters with the synced ones
            writeTags(container, cooldownGroupTable);

            // Runs before collectGeohashes, which looks up the campaign row id for each record in
            // this map.
            Map<Long, Long> catalogById = buildIdMap(container, campaignTable);
            Set<String> tags = collectGeohashes(container, geohashDao, notificationDao, polygonDao, live, catalogById);
            // Update meta information
            applyChanges(container);

            TagSet newTags = new TagSet(tags);

            dbHelper.endTransaction();

            return newTags;
        } catch (RuntimeException e) {
            // The transaction ends without being marked successful, so it rolls back.
            db.endTransaction();
            throw e;
        }
    }

    private static Set<String> collectGeohashes(Container container, GeohashDao geohashDao, NotificationDao notificationDao, PolygonDao polygonDao, boolean live, Map<Long, Long> catalogById) {
        // These holders are made once and passed into every accessor and insert call in the loops
        // below.
        Record rec = new Record();
        Group group = new Group();

        Stats recCen = new Stats();
        Note recNote = new Note();
        Vec2 recUp = new Vec2();
        Badge recBad = new Badge();

        Set<String> tags = new HashSet<>();

        for (int i = 0; i < container.getGroupCount(); i++) {

            group = container.getGroup(group, i);

            long insertGeohash;
            // A live sync reuses the row for an existing geohash value; otherwise a new row is
            // inserted, since apply has already deleted rows with these values.
            if(live) {
                insertGeohash = geohashDao.findOrInsertGeohash(group);
            } else {
                insertGeohash = geohashDao.insertGeohash(group);
            }

            for (int j = 0; j < group.getRecordCount(); j++) {
                rec = group.getRecord(rec, j);

                // If a record's campaign id has no campaign in catalogById, get returns null, and
                // that null is passed straight to insert.
                long notificationId = notificationDao.insert(rec, catalogById.get(rec.getCampaignId()), insertGeohash, recUp, recCen, recNote, recBad);
                if(rec.getPolygonPointCount() > 0) {
                    polygonDao.insertPolygons(notificationId, rec);
                }

                // Only non-null beacon UUIDs are collected, and the set folds duplicates across
                // records.
                String metadata = rec.getBeaconUuid();
                if(metadata != null) {
                    tags.add(metadata);
                }
            }

        }

        return tags;
    }

    private static Map<Long, Long> buildIdMap(Container container, CampaignTable campaignTable) {
        Item inf = new Item();
        Catalog cat = new Catalog();


        // Keys are the container's campaign ids and values the row ids returned by
        // campaignTable.insert: campaign 7 stored as row 42 maps 7 to 42.
        Map<Long, Long> catalogById = new HashMap<>(container.getRecordCount());

        for (int i = 0; i < container.getRecordCount(); i++) {

            cat = container.getRecord(cat, i);
            long id = campaignTable.insert(cat, inf);
            catalogById.put(cat.getId(), id);
        }
        return catalogById;
    }

    private static void writeTags(Container container, CooldownGroupTable cooldownGroupTable) {
        Counter counter = new Counter();

        // With no counters nothing is deleted or written, and counters missing from the container
        // always stay in the table.
        if (container.getCounterCount() > 0) {
            String[] existingCounters = new String[container.getCounterCount()];
            for (int i = 0; i < container.getCounterCount(); i++) {
                counter = container.getCounter(counter, i);
                existingCounters[i] = counter.getName();
            }
            // Rows named by the container are deleted before being inserted again, so a counter
            // present in both ends up with the synced count.
            cooldownGroupTable.deleteRows(existingCounters);

            // Possible optimization: Only insert changes and bulk delete missing ones.
            for (int i = 0; i < container.getCounterCount(); i++) {
                counter = container.getCounter(counter, i);
                cooldownGroupTable.insertStatement.bindString(1, counter.getName());
                cooldownGroupTable.insertStatement.bindLong(2, counter.getCount());
                cooldownGroupTable.insertStatement.execute();
            }
        }
    }

    private static void writeRules(Container container, NotificationDao notificationDao, CampaignTable campaignTable) {
        if(container.getSectionCount() > 0) {
            // Each section's key and value form one pair in the same two-column shape the live
            // branch builds.
            String[][] rules = new String[container.getSectionCount()][2];
            for(int i = 0; i < rules.length; i++) {
                Tag segProp = container.getSection(i);
                String key = segProp.getKey();
                String value = segProp.getValue();

                rules[i][0] = key;
                rules[i][1] = value;
            }

            notificationDao.deleteByCampaignAndGeofence(rules);
        }
        // queryMaxId runs whether or not there were sections.
        campaignTable.queryMaxId();
    }

    /**
     * When the container is ready, all stored client state is cleared before the server-side
     * properties are written, so only those values remain.
     */
    private void applyChanges(Container container) {
        // When the container is not ready, properties are written over the existing ones, and keys
        // absent from the container keep their old values.
        if (container.isReady()) {
            settings.clearServerSideProperties();
        }

        for (int i = 0; i < container.getServerSidePropertyCount(); i++) {
            settings.setServerSideProperty(container.getServerSideProperty(i).getKey(), container.getServerSideProperty(i).getValue());
        }
    }

}
