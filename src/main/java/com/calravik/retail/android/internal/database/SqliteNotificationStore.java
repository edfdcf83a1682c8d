/*
 * Reads region notifications from a local SQLite database and turns them into fully loaded
 * RegionNotification objects for the location repository interface. The lookups by id and by
 * location for geofence, beacon or external regions share one pattern. A cursor walks joined
 * notification, campaign and segmentation rows, readNotification builds each row with a column map
 * that depends on the query, and rows outside today's opening hours are dropped. Cooldown groups,
 * timespans, custom region fields and trigger properties for the accepted rows are then loaded in
 * separate batched queries, and assembleNotifications attaches them while dropping repeated match
 * runs. The location lookups also filter by timespans and segmentation in memory and report
 * rejections to a callback.
 */
package com.calravik.retail.android.internal.database;

import static com.calravik.retail.android.internal.database.SqlUtil.replacePlaceholders;
import static com.calravik.retail.android.internal.util.NoneOption.none;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.Rejection;
import com.calravik.retail.android.internal.model.RejectionMessage;
import com.calravik.retail.android.internal.model.SegmentationProperty;
import com.calravik.retail.android.internal.model.Timespan;
import com.calravik.retail.android.internal.services.Clock;
import com.calravik.retail.android.internal.services.LocationRepository;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.reporting.NotificationCallbackFactory.LoadCallback;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Options;
import com.calravik.retail.android.internal.util.SegmentationEvaluator;
import com.calravik.retail.android.internal.util.SomeOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps no mutable state between calls: each call gets the database from the helper and builds its
 * own sets and maps, so calls share only what the database holds.
 */
public final class SqliteNotificationStore implements LocationRepository {
	/**
	 * Supplies local milliseconds for the campaign start and end binds and for timespan checks,
	 * and supplies the date used for the opening-hours comparison.
	 */
	private final Clock clock;
	private final DatabaseHelper databaseHelper;
	/**
	 * Supplies the user properties that segmentation conditions are checked against.
	 */
	private final Preferences settings;
	/**
	 * Resolves the segmentation conditions that the static pre-check leaves over, returning the
	 * campaign ids that fail them.
	 */
	private final SegmentationEvaluator segmentationFilter;

	public SqliteNotificationStore(Clock clock, DatabaseHelper databaseHelper,
			Preferences settings, SegmentationEvaluator segmentationFilter) {
		this.clock = clock;
		this.databaseHelper = databaseHelper;
		this.settings = settings;
		this.segmentationFilter = segmentationFilter;
	}

	/**
	 * Loads the given notifications by internal id, skips those outside today's opening hours, and
	 * attaches cooldowns, timespans, custom fields, trigger properties and segmentation
	 * properties. Unlike the location queries, it does no timespan or segmentation filtering and
	 * reports no rejections.
	 */
	@Override
	public Collection<RegionNotification> getLocationsByIds(
			Collection<Integer> notificationIds) {
		List<IntermediateNotification> notifications = new ArrayList<>(
				notificationIds.size());
		StringBuilder placeholders = new StringBuilder(notificationIds.size());

		// Joins the ids with commas and no trailing comma, so 4, 7, 9 gives 4,7,9. The ids are
		// Integers, so they are inlined into the SQL rather than bound.
		int i = 0;
		for (Integer notificationId : notificationIds) {
			placeholders.append(notificationId);
			if (i < notificationIds.size() - 1) {
				placeholders.append(",");
			}
			i++;
		}

		// The opening_hours alias is today's weekday column. Column 12 therefore holds only
		// today's packed hours, while column 25 tells whether any day has hours.
		String openingHoursColumn = getOpeningHoursColumn();

		String query = String
				.format(
						"SELECT n.id internal_id, c.server_id campaign_id, n.geofence_id region_id, experiment_id, experiment_message_id, "
								+ "latitude, longitude, match_range, beacon_uuid, "
								+ "beacon_major_id, beacon_minor_id, c.message, %s opening_hours, c.handler_type, c.data, "
								+ "c.trigger_on_exit, c.dwelling_minutes, ignore_app_cooldown, region_label, "
								+ "s.key, s.value, s.property_type, s.operator, s.interval, s.occurrences, "
								+
								// non-null when opening hours are set for any day
								"coalesce(opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun) opening_hours_set, "
								+ "c.id, n.is_polygon "
								+ "FROM notification n "
								+ "JOIN campaign c ON n.campaignid=c.id "
								+ "LEFT JOIN segmentation_property s ON c.id=s.campaignid "
								+ "WHERE n.id IN (%s)", openingHoursColumn,
						placeholders.toString());

		// match runs (notification ids) already read
		Set<Integer> matchRuns = new HashSet<>(notificationIds.size());
		// cooldown group keys to load, starting with the app-wide group
		Set<String> regionIds = new HashSet<>();
		regionIds.add("00000000000000000000000000000000");

		Set<String> timespanIds = new HashSet<>();

		Map<String, Map<String, SegmentationProperty>> segmentationProperties = new HashMap<>();

		SQLiteDatabase database = databaseHelper.getDatabase();
		Cursor cursor = database.rawQuery(query, null);

		try {
			while (cursor.moveToNext()) {
				// Column 19 is s.key. A non-null key means this row carries one segmentation
				// property, stored by campaign server id and then by raw key. This runs before the
				// duplicate check, so every joined row adds its property even when its
				// notification was already read.
				if (!cursor.isNull(19)) {
					final String campaignId = cursor.getString(1);
					if (!segmentationProperties.containsKey(campaignId)) {
						segmentationProperties.put(campaignId,
								new HashMap<String, SegmentationProperty>());
					}
					final String key = cursor.getString(19);
					Option<Integer> interval = none(), occurrences = none();
					if (!cursor.isNull(23)) {
						interval = new SomeOption<>(cursor.getInt(23));
					}
					if (!cursor.isNull(24)) {
						occurrences = new SomeOption<>(cursor.getInt(24));
					}
					segmentationProperties.get(campaignId).put(
							key,
							SegmentationProperty.create(key,
									cursor.getString(20), cursor.getInt(22),
									cursor.getInt(21), interval, occurrences));
				}
				// Column 0 is the notification's internal id, which serves as its match run. Only
				// notifications that passed the opening-hours check are recorded, so each row of a
				// closed notification is checked again and skipped again.
				if (matchRuns.contains(cursor.getInt(0))) {
					// because of segmentation properties rows might be
					// duplicated for the same notification
					continue;
				}
				Integer openingHours = null;
				if (!cursor.isNull(12)) {
					openingHours = cursor.getInt(12);
				}
				boolean ignoreAppCooldown = cursor.getInt(17) != 0;
				// Column 25 is the coalesce over all seven day columns. When it is non-null but
				// today's column is null, the notification counts as closed today.
				boolean hasOpeningHours = !cursor.isNull(25);

				if (!isOpenAt(openingHours, hasOpeningHours)) {
					continue;
				}

				// Column map for this query: handler type 13, experiment 3 and 4, campaign server
				// id 1, region 2, coordinates 5 and 6, beacon major and minor 9 and 10, message
				// 11, data 14, label 18, match range 7, trigger on exit 15, dwelling 16, match run
				// 0 and polygon flag 27. Any change to the SELECT list must change these indexes.
				RegionNotification notification = readNotification(cursor, 13,
						3, 4, 1, 2, 5, 6, 9, 10, 11, 14, 18, 7, 15, 16, 0, 27);
				// Column 26 is the campaign's local row id, which is the key timespans are stored
				// under. It differs from the server id kept in notification.campaignId.
				long id = cursor.getLong(26);
				matchRuns.add(notification.matchRun);
				// Cooldown groups are looked up under the campaign server id and under the
				// notification's own key, in addition to the app-wide key.
				regionIds.add(notification.campaignId);
				regionIds.add(notification.buildKey());
				// Timespans are fetched only for campaigns without any opening hours. For the
				// others the lookup finds nothing and assembly attaches no timespans.
				if (!hasOpeningHours) {
					timespanIds.add(Long.toString(id));
				}
				IntermediateNotification intermediateNotification = new IntermediateNotification(
						notification, ignoreAppCooldown, id);
				notifications.add(intermediateNotification);
			}
		} finally {
			cursor.close();
		}

		// The cooldown key set always contains the app-wide key, so this IN list is never empty.
		Map<String, Cooldown> cooldowns = loadCooldownGroups(database, regionIds);

		Map<String, List<Timespan>> timespans = loadTimespans(database,
				timespanIds);

		Map<Integer, Map<String, String>> customRegionFields = loadCustomRegionFields(
				database, matchRuns);

		Map<Integer, Map<String, String>> triggerProperties = loadTriggerProperties(
				database, matchRuns);

		// assemble result
		return assembleNotifications(notifications, cooldowns, timespans,
				customRegionFields, segmentationProperties, triggerProperties);
	}

	/**
	 * Sets the offered flag to 1 or 0 on the given notifications. Location queries that bind 0 for
	 * offered then skip rows marked 1.
	 */
	@Override
	public void markLocations(Collection<Integer> notificationIds, boolean offer) {
		// Returning early on an empty collection keeps the UPDATE from running with an empty IN
		// list.
		if (notificationIds.isEmpty()) {
			return;
		}

		// Build a list with the ids separated by a comma
		StringBuilder ids = new StringBuilder(notificationIds.size());
		int i = 0;
		for (int id : notificationIds) {
			ids.append(id);
			if (i < notificationIds.size() - 1) {
				ids.append(",");
			}
			i++;
		}

		String query = String.format(
				"UPDATE notification  SET offered=? WHERE id IN (%s)",
				ids.toString());

		SQLiteDatabase database = databaseHelper.getDatabase();
		// Only the flag is bound; the ids are inlined as Integer text.
		database.execSQL(query, new Object[] { offer ? 1 : 0 });
	}

	/**
	 * Geofence query for up to 100 notifications not yet offered. The given entries are passed
	 * through as the listed campaign and region pairs.
	 */
	@Override
	public List<RegionNotification> queryLocationsFiltered(
			GeoLocationWithAccuracy location, Collection<String> ignored,
			LoadCallback callback) {
		return queryLocations(location, 100, true, ignored, callback);
	}

	/**
	 * Geofence query: rows with no beacon UUID and no external flag.
	 */
	@Override
	public List<RegionNotification> queryLocations(
			GeoLocationWithAccuracy location, int maxNoNotifications,
			boolean onlyOfferedFalse, Collection<String> regionIds,
			LoadCallback callback) {
		return queryNotifications(location, maxNoNotifications,
				onlyOfferedFalse, RegionType.GEOFENCE, regionIds, callback);
	}

	/**
	 * Beacon query: rows that have a beacon UUID and no external flag, with 100 requested and only
	 * not-offered rows.
	 */
	public List<RegionNotification> getBeaconNotifications(
			GeoLocationWithAccuracy location, Collection<String> regionIds,
			LoadCallback callback) {
		return queryNotifications(location, 100, true, RegionType.BEACON,
				regionIds, callback);
	}

	/**
	 * Returns external-region notifications by delegating to the not-offered external query with
	 * 100 requested.
	 */
	@Override
	public List<RegionNotification> queryLocationsOrdered(
			GeoLocationWithAccuracy location, Collection<String> ignored,
			LoadCallback callback) {
		return getExternalRegionNotifications(location, ignored, callback);
	}

	/**
	 * External query: rows without a beacon UUID whose is_external_region is set.
	 */
	public List<RegionNotification> getExternalRegionNotifications(
			GeoLocationWithAccuracy location, Collection<String> regionIds,
			LoadCallback callback) {
		return queryNotifications(location, 100, true, RegionType.EXTERNAL,
				regionIds, callback);
	}

	/**
	 * Builds a RegionNotification from the current cursor row using the given column indexes, so
	 * both query shapes can share one reader. Nullable columns become none options. Experiment id
	 * and experiment message id are read as a pair, gated only on the experiment id being
	 * non-null. Timespan, cooldown, segmentation and property collections start empty and mutable
	 * so that assembly can fill them in place.
	 */
	private static RegionNotification readNotification(Cursor cursor,
			int handlerType, int experimentId, int experimentMessageId,
			int campaignId, int regionId, int latitude, int longitude,
			int beaconMajor, int beaconMinor, int message, int data,
			int regionLabel, int matchRange, int triggerOnExit,
			int dwellingMinutes, int matchRun, int isPolygon) {
		// getShort followed by a byte cast keeps only the low eight bits of the stored type.
		// Values 4, 2, 3 and 5 each set one of the four boolean flags passed below.
		byte type = (byte) cursor.getShort(handlerType);
		Option<String> experiment = none();
		Option<Integer> experimentMessage = none();
		if (!cursor.isNull(experimentId)) {
			experiment = new SomeOption<>(cursor.getString(experimentId));
			experimentMessage = new SomeOption<>(cursor
					.getInt(experimentMessageId));
		}
		// The campaign server id doubles as the single entry of the id list given to the
		// constructor.
		String id = cursor.getString(campaignId);
		return new RegionNotification(
				id,
				cursor.isNull(regionId) ? NoneOption.<String> none()
						: new SomeOption<>(cursor.getString(regionId)),
				cursor.isNull(latitude) ? NoneOption.<GeoLocation> none()
						: new SomeOption<>(new GeoLocation(cursor
								.getDouble(latitude), cursor
								.getDouble(longitude))),
				cursor.isNull(beaconMajor) ? NoneOption.<Integer> none()
						: new SomeOption<>(cursor.getInt(beaconMajor)),
				cursor.isNull(beaconMinor) ? NoneOption.<Integer> none()
						: new SomeOption<>(cursor.getInt(beaconMinor)),
				cursor.getString(message), new LinkedList<Timespan>(),
				cursor.getString(data), cursor.getString(regionLabel),
				cursor.isNull(matchRange) ? NoneOption.<Integer> none()
						: new SomeOption<>(cursor.getInt(matchRange)),
				cursor.getInt(triggerOnExit) != 0,
				cursor.getInt(dwellingMinutes), new LinkedList<Cooldown>(),
				4 == type, 2 == type, 3 == type, 5 == type,
				Collections.singletonList(id),
				new LinkedList<SegmentationProperty>(),
				cursor.getInt(matchRun), experiment, experimentMessage,
				new HashMap<>(), new HashMap<>(), cursor.getInt(isPolygon) != 0);
	}

	/**
	 * Returns the coordinates of the not-offered notification with the smallest squared difference
	 * in degrees from the location, or none when no row matches. The offered bind is 0, so the
	 * test reduces to offered being 0 or null. The distance is plain squared degree difference, so
	 * from (52.0, 13.0) a row at (52.1, 13.0) scores 0.01 and beats a row at (52.0, 13.2), which
	 * scores 0.04.
	 */
	public Option<GeoLocation> findNearestLocation(GeoLocationWithAccuracy location) {
		Cursor cursor = null;
		SQLiteDatabase database = databaseHelper.getDatabase();
		try {
			cursor = database
					.rawQuery(
							"SELECT latitude, longitude FROM notification WHERE ((offered = 0) OR (offered is NULL) OR (offered = ?)) ORDER BY ((latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?)) LIMIT 1",
							new String[] { String.valueOf(0),
                                    String.valueOf(location.getLatitude()),
                                    String.valueOf(location.getLatitude()),
                                    String.valueOf(location.getLongitude()),
                                    String.valueOf(location.getLongitude()) });

			if (cursor.moveToFirst()) {
				return new SomeOption<>(new GeoLocation(cursor.getDouble(0),
						cursor.getDouble(1)));
			}
		} finally {
			// The null check covers rawQuery throwing before a cursor is assigned.
			if (cursor != null) {
				cursor.close();
			}
		}

		return none();
	}

	/**
	 * Converts ids to their string forms for rawQuery bind arguments, keeping the collection's
	 * iteration order.
	 */
	private static String[] toStringArray(Collection<?> objects) {
		String[] strings = new String[objects.size()];
		int i = 0;
		for (Object o : objects) {
			strings[i] = o.toString();
			i++;
		}
		return strings;
	}

	/**
	 * Reads key and value pairs from custom_region_fields for each notification id, binding one
	 * value per id. An empty id set returns the immutable empty map without querying. A key
	 * repeated for the same notification keeps the value from the last row read.
	 */
	private static Map<Integer, Map<String, String>> loadCustomRegionFields(
			SQLiteDatabase database, Set<Integer> notificationIds) {
		if (notificationIds.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<Integer, Map<String, String>> customFields = new HashMap<>();

		String query = replacePlaceholders(
				"SELECT notificationid, \"key\", value FROM custom_region_fields WHERE notificationid IN (PARAMETERS);",
				notificationIds.size());
		Cursor cursor = database.rawQuery(query,
				toStringArray(notificationIds));
		try {
			while (cursor.moveToNext()) {
				int notificationId = cursor.getInt(0);
				Map<String, String> map = customFields.get(notificationId);
				if (map == null) {
					map = new HashMap<String, String>();
					customFields.put(notificationId, map);
				}
				map.put(cursor.getString(1), cursor.getString(2));
			}
		} finally {
			cursor.close();
		}
		return customFields;
	}

	/**
	 * Same shape as loadCustomRegionFields but reads trigger_properties. The results go into each
	 * notification's separate triggerProperties map.
	 */
	private static Map<Integer, Map<String, String>> loadTriggerProperties(
			SQLiteDatabase database, Set<Integer> notificationIds) {
		if (notificationIds.isEmpty()) {
			return Collections.emptyMap();
		}

		Map<Integer, Map<String, String>> customFields = new HashMap<>();

		String query = replacePlaceholders(
				"SELECT notificationid, \"key\", value FROM trigger_properties WHERE notificationid IN (PARAMETERS);",
				notificationIds.size());
		Cursor cursor = database.rawQuery(query,
				toStringArray(notificationIds));
		try {
			while (cursor.moveToNext()) {
				int notificationId = cursor.getInt(0);
				Map<String, String> map = customFields.get(notificationId);
				if (map == null) {
					map = new HashMap<String, String>();
					customFields.put(notificationId, map);
				}
				map.put(cursor.getString(1), cursor.getString(2));
			}
		} finally {
			cursor.close();
		}
		return customFields;
	}

	/**
	 * Shared body of the geofence, beacon and external queries. It runs the region query, keeps
	 * rows open at this hour, and collects segmentation properties and the keys for the later
	 * lookups. It then filters by timespans and segmentation in memory and assembles the result.
	 * Finally it hands both the result and any rejections to the callback before returning the
	 * same list.
	 */
	private List<RegionNotification> queryNotifications(
			GeoLocationWithAccuracy location, int noNotifications,
			boolean onlyOfferedFalse, RegionType regionType,
			Collection<String> ignored,
			LoadCallback callback) {
		List<IntermediateNotification> notifications = new ArrayList<>(noNotifications);
		List<Rejection> rejections = new ArrayList<>();

		SQLiteDatabase database = databaseHelper.getDatabase();

		Map<String, Map<String, SegmentationProperty>> segmentationProperties = new HashMap<>();

		// cooldown group keys to load
		Set<String> regionIds = new HashSet<>();
		Set<String> timespanIds = new HashSet<>();

		// match runs (notification ids) of the accepted notifications
		Set<Integer> matchRuns = new HashSet<>();

		// Rejections are collected only when the callback reports itself cancelable; otherwise the
		// callback receives an empty rejection list.
		boolean wantRejectionFeedback = callback.isCancelable();

		regionIds.add("00000000000000000000000000000000");

		// Local milliseconds as text, bound for both campaign window checks. A campaign is live
		// when start <= now <= end, or when either bound is null.
		String now = String.valueOf(clock.getLocalMillis());
		Cursor cursor = null;

		String query = buildRegionQuery(regionType, ignored);

		// The bind order must match the '?' markers in buildRegionQuery. It is latitude and
		// longitude for is_inside, then latitude, latitude, longitude, longitude for distance,
		// then offered, the start time, the end time, and finally the LIMIT; the listed pairs'
		// SELECT, when appended, takes the same six location values again.
		String[] args =
				new String[] {
						String.valueOf(location.getLatitude()),
						String.valueOf(location.getLongitude()),
						String.valueOf(location.getLatitude()),
						String.valueOf(location.getLatitude()),
						String.valueOf(location.getLongitude()),
						String.valueOf(location.getLongitude()),
						String.valueOf(onlyOfferedFalse ? 0 : 1), now, now,
						String.valueOf(noNotifications + 100) };
		// When pairs are listed, the array grows to 16 entries. Indexes 0 to 5 (lat, lon, lat,
		// lat, lon, lon) are copied to 10 to 15. These feed the appended SELECT's is_inside and
		// distance markers, which come after the LIMIT marker at index 9.
		if (!ignored.isEmpty()) {
			args = Arrays.copyOf(args, 16);
			System.arraycopy(args, 0, args, 10, 6);
		}
		// When onlyOfferedFalse is true it binds 0, which turns the offered test into offered 0 or
		// null; binding 1 also admits offered rows. The LIMIT is the requested count plus 100 and
		// counts joined rows. So 100 requested allows 200 rows, and one notification may take
		// several rows through the segmentation or polygon joins.
		cursor = database.rawQuery(query, args);

		try {
			while (cursor.moveToNext()) {
				// Column map for this query: 18 ignore_app_cooldown, 14 today's opening hours, 26
				// the any-day coalesce, 15 n.id as match run, 27 c.id, and 20 to 25 the
				// segmentation key, value, property type, operator, interval and occurrences.
				boolean ignoreAppCooldown = cursor.getInt(18) != 0;
				Integer openingHours = null;
				if (!cursor.isNull(14)) {
					openingHours = cursor.getInt(14);
				}
				boolean hasOpeningHours = !cursor.isNull(26);

				// The row is read before the opening-hours check so that a closed notification can
				// still be named in a rejection.
				RegionNotification notification = readNotification(cursor, 9, 2, 3,
						0, 1, 4, 5, 16, 17, 6, 10, 19, 11, 7, 8, 15, 28);
				if (isOpenAt(openingHours, hasOpeningHours)) {
					// c.id is the campaign's local row id and the key for timespans. It is
					// distinct from the server id used for cooldowns and segmentation.
					long campaignId = cursor.getLong(27);
					regionIds.add(notification.campaignId);
					regionIds.add(notification.buildKey());
					if (!hasOpeningHours) { // only need to load timespans if there are no opening hours
						timespanIds.add(Long.toString(campaignId));
					}
					matchRuns.add(notification.matchRun);

					if (!cursor.isNull(20)) {
						// there is a segmentation property
						Map<String, SegmentationProperty> properties;
						if (segmentationProperties
								.containsKey(notification.campaignId)) {
							properties = segmentationProperties
									.get(notification.campaignId);
						} else {
							properties = new HashMap<>();
							segmentationProperties.put(notification.campaignId,
									properties);
						}
						String key = cursor.getString(20);
						if (!properties.containsKey(key)) {
							String value = cursor.getString(21);
							// Operator comes from column 23 and property type from column 22. They
							// are passed to create in the same order as in getLocationsByIds.
							int operator = cursor.getInt(23);
							int propertyType = cursor.getInt(22);
							Option<Integer> interval = none();
							if (!cursor.isNull(24)) {
								interval = new SomeOption<>(
										cursor.getInt(24));
							}
							Option<Integer> occurrences = none();
							if (!cursor.isNull(25)) {
								occurrences = new SomeOption<>(
										cursor.getInt(25));
							}
							SegmentationProperty property = SegmentationProperty
									.create(key, value, operator, propertyType,
											interval, occurrences);
							// Stored under the property's prefixed key, whereas getLocationsByIds
							// keys its map by the raw key.
							properties.put(property.getPrefixedKey(), property);
						}
					}
					IntermediateNotification intermediateNotification = new IntermediateNotification(
							notification, ignoreAppCooldown, campaignId);
					notifications.add(intermediateNotification);
				} else if (wantRejectionFeedback) {
					rejections
							.add(new Rejection(
									notification,
									RejectionMessage.OUTSIDE_OPENING_HOURS));
				}
			}
		} finally {
			cursor.close();
		}

		// Lookups cover only accepted rows, and each key set already holds every key once.
		Map<String, Cooldown> cooldowns = loadCooldownGroups(database,
				regionIds);
		Map<String, List<Timespan>> timespans = loadTimespans(database, timespanIds);
		Map<Integer, Map<String, String>> customRegionFields = loadCustomRegionFields(
				database, matchRuns);
		Map<Integer, Map<String, String>> triggerProperties = loadTriggerProperties(
				database, matchRuns);

		// do checks in memory
		notifications = filterByTimespans(notifications, timespans, rejections,
				wantRejectionFeedback);
		// Segmentation runs only on the notifications that passed the timespan check, so a
		// notification rejected for timespans is not also rejected for segmentation.
		notifications = filterBySegmentation(notifications,
				segmentationProperties, rejections, wantRejectionFeedback);

		// assemble
		List<RegionNotification> assembled = assembleNotifications(
				notifications, cooldowns, timespans, customRegionFields,
				segmentationProperties, triggerProperties);

		// The callback receives the same list that is returned, after assembly has collapsed
		// repeated match runs.
		callback.onNotificationsLoaded(rejections, assembled, location);
		return assembled;
	}

	/**
	 * Keeps a notification when its campaign has no loaded timespans or when the current local
	 * time falls within one of them. Others become OUTSIDE_OPENING_HOURS rejections when feedback
	 * is wanted. Timespans are looked up by the local campaign row id.
	 */
	private List<IntermediateNotification> filterByTimespans(
			List<IntermediateNotification> notifications,
			Map<String, List<Timespan>> timespans,
			List<Rejection> rejections, boolean wantRejectionFeedback) {
		List<IntermediateNotification> filtered = new LinkedList<>();
		long now = clock.getLocalMillis();
		for (IntermediateNotification notification : notifications) {
			List<Timespan> notificationTimespans = timespans
					.get(Long.toString(notification.campaignId));
			if (notificationTimespans == null
					|| isWithinTimespans(now, notificationTimespans)) {
				filtered.add(notification);
			} else {
				if (wantRejectionFeedback) {
					rejections
							.add(new Rejection(
									notification.notification,
									RejectionMessage.OUTSIDE_OPENING_HOURS));
				}
			}
		}
		return filtered;
	}

	/**
	 * Both ends are inclusive. A missing start counts as 0 and a missing end as Long.MAX_VALUE, so
	 * a span with neither bound always matches. For example, start 1000 and end 2000 accept now
	 * 1000 and 2000 but not 2001.
	 */
	private static boolean isWithinTimespans(long now,
			List<Timespan> timespans) {
		// check if we're within one of the timespans. if yes, let it pass the
		// filter.
		if (timespans.isEmpty()) {
			return true;
		}
		for (Timespan timespan : timespans) {
			long startDate = timespan.startDate.isSome() ? timespan.startDate
					.get().getTime() : 0;
			long endDate = timespan.endDate.isSome() ? timespan.endDate.get()
					.getTime() : Long.MAX_VALUE;
			if (startDate <= now && now <= endDate) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Decides per campaign, not per notification. The static check marks campaigns whose
	 * conditions fail against the user properties and may fill segmentationsToCheck. Any entries
	 * left there go to the evaluator, whose returned ids are also treated as failing.
	 * Notifications of a failing campaign become SEGMENTATION_FILTERED rejections when feedback is
	 * wanted.
	 */
	private List<IntermediateNotification> filterBySegmentation(
			List<IntermediateNotification> notifications,
			Map<String, Map<String, SegmentationProperty>> allPropertiesMap,
			List<Rejection> rejections,
			boolean wantRejectionFeedback) {
		Map<String, String> userData = settings.getProperties();

		SegmentationEvaluator filter = segmentationFilter;
		Set<String> campaigns = new HashSet<>();
		Map<String, List<SegmentationProperty>> segmentationsToCheck = new HashMap<>();
		for (Map.Entry<String, Map<String, SegmentationProperty>> entry : allPropertiesMap
				.entrySet()) {
			Collection<SegmentationProperty> properties = entry.getValue()
					.values();
			if (SegmentationEvaluator.hasFailingCondition(userData,
					properties, segmentationsToCheck, entry.getKey())) {
				campaigns.add(entry.getKey());
			}
		}
		// The evaluator is called only when entries remain to be checked.
		if (!segmentationsToCheck.isEmpty()) {
			Set<String> failedSegments = filter
					.findSegmentIds(segmentationsToCheck);
			campaigns.addAll(failedSegments);
		}

		List<IntermediateNotification> results = new LinkedList<>();
		for (IntermediateNotification notification : notifications) {
			if (!campaigns.contains(notification.notification.campaignId)) {
				results.add(notification);
			} else {
				if (wantRejectionFeedback) {
					rejections
							.add(new Rejection(
									notification.notification,
									RejectionMessage.SEGMENTATION_FILTERED));
				}
			}
		}
		return results;
	}

	/**
	 * Builds the region SQL for one region type. The first SELECT filters by beacon presence,
	 * external flag, offered state and campaign window, and orders rows inside their match box
	 * before the others, then by squared degree distance. It is wrapped so its ORDER BY and LIMIT
	 * apply before any UNION ALL. With pairs given, a second SELECT with the same 29 columns is
	 * appended that matches those pairs alone.
	 */
	private static String buildRegionQuery(
			RegionType regionType, Collection<String> campaignsToIgnore) {

		String openingHoursColumn = getOpeningHoursColumn();
		StringBuilder typeCheck;
		// The type check opens a parenthesis that the final one in the where clause closes.
		if (RegionType.BEACON.equals(regionType)) {
			typeCheck = new StringBuilder("( beacon_uuid IS NOT NULL");
		} else {
			typeCheck = new StringBuilder("( beacon_uuid IS NULL");
		}
		typeCheck.append(" AND ");
		if (RegionType.EXTERNAL.equals(regionType)) {
			typeCheck.append("(is_external_region)");
		} else {
			typeCheck.append("(NOT is_external_region)");
		}
		typeCheck.append(" AND ");
		StringBuilder ignoreCheck = new StringBuilder();
		// Each entry is a server id and a geofence id joined by a semicolon. For example, A;g1 and
		// B;g2 give ( c.server_id='A' AND geofence_id='g1' ) OR ( c.server_id='B' AND
		// geofence_id='g2' ).
		if (!campaignsToIgnore.isEmpty()) {
			int i = 1;
			for (String campaign : campaignsToIgnore) {
				String[] pair = campaign.split(";");
				String campaignServerId = pair[0];
				String geofenceId = pair[1];
				// quotes are doubled so the ids stay inside the SQL literals
				ignoreCheck.append("( c.server_id='").append(campaignServerId.replace("'", "''"))
						.append("' AND geofence_id='").append(geofenceId.replace("'", "''"))
						.append("' )");
				// OR is written only between entries: i counts the separators written, so once
				// size minus one have been written no more are added.
				if (i < campaignsToIgnore.size()) {
					ignoreCheck.append(" OR ");
					i++;
				}
			}
		}

		// The distance column is computed in the query so results can be
		// sorted by it
		String whereClause = typeCheck
				.toString()
				+ " (((offered = 0) OR (offered is NULL) OR (offered = ?)) AND (((? >= c.campaign_start_timestamp) OR (c.campaign_start_timestamp IS NULL)) AND ((? <= c.campaign_end_timestamp) OR (c.campaign_end_timestamp IS NULL)))))";
		// The inner subquery prefers a polygon point's latitude, longitude and match range over
		// the notification's own, so a polygon notification yields one row per point. is_inside is
		// 1 when the location lies within the latitude and longitude range box around the point,
		// or when the row has no coordinates.
		String query = String.format(
				"SELECT * FROM ( SELECT c.server_id campaign_id, geofence_id, experiment_id, "
						+ "experiment_message_id, latitude, longitude, c.message, "
						+ "c.trigger_on_exit, c.dwelling_minutes, c.handler_type, c.data, match_range, "
						+ "CASE WHEN (((? BETWEEN (latitude - match_range_lat) AND (latitude + match_range_lat)) "
						+ "AND (? between (longitude - match_range_long) AND (longitude + match_range_long))) "
						+ "OR (latitude IS NULL AND longitude IS NULL)) THEN 1 ELSE 0 END is_inside,"
						+ "((latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?)) distance, %s opening_hours, "
						+ "n.id, beacon_major_id, beacon_minor_id, ignore_app_cooldown, region_label, "
						+ "s.key, s.value, s.property_type, s.operator, s.interval, s.occurrences, "
						+ "coalesce(opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun) opening_hours_set, "
						+ "c.id, n.is_polygon FROM "
						+ "(SELECT geofence_id, CASE WHEN p.latitude is null THEN n.latitude ELSE p.latitude END latitude, "
						+ "CASE WHEN p.longitude is null THEN n.longitude ELSE p.longitude END longitude, "
						+ "CASE WHEN p.match_range is null THEN n.match_range ELSE p.match_range END match_range, "
						+ "n.id, beacon_major_id, beacon_minor_id, region_label, match_range_lat, match_range_long, "
						+ "opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun, "
						+ "offered,beacon_uuid, campaignid, is_polygon, is_external_region FROM notification n "
						+ "LEFT JOIN polygon p on p.notification_internal_id = n.id) n "
						+ "JOIN campaign c ON n.campaignid=c.id LEFT JOIN segmentation_property s "
						+ "ON c.id = s.campaignid WHERE %s", openingHoursColumn,
				whereClause);
		// In bind order, the LIMIT marker comes after all markers in the select list and the where
		// clause.
		query = query + " ORDER BY is_inside desc, distance LIMIT ?) ";
		String query2 = "";
		// The appended SELECT has no type, offered or campaign-window conditions and no LIMIT, and
		// its is_inside lacks the no-coordinates case. Its rows may repeat rows returned above;
		// assembly later collapses those by match run, except for polygons.
		if (!campaignsToIgnore.isEmpty()) {
			query = query + "UNION ALL ";
			// Also select the listed campaign/region pairs
			query2 = String
					.format("SELECT c.server_id campaign_id, "
							+ "geofence_id, experiment_id, experiment_message_id, latitude, longitude, c.message, "
							+ "c.trigger_on_exit, c.dwelling_minutes, c.handler_type, c.data, match_range, "
							+ "CASE WHEN ((? BETWEEN (latitude - match_range_lat) AND (latitude + match_range_lat)) "
							+ "AND (? between (longitude - match_range_long) AND (longitude + match_range_long))) THEN 1 ELSE 0 END is_inside, "
							+ "((latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?)) distance, "
							+ "%s opening_hours, n.id, beacon_major_id, beacon_minor_id, ignore_app_cooldown, "
							+ "region_label, s.key, s.value, s.property_type, "
							+ "s.operator, s.interval, s.occurrences, coalesce(opening_hours_mon, opening_hours_tue, "
							+ "opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, "
							+ "opening_hours_sun) opening_hours_set, c.id, n.is_polygon FROM ("
							+ "SELECT geofence_id, CASE WHEN p.latitude is null THEN n.latitude ELSE p.latitude END latitude, "
							+ "CASE WHEN p.longitude is null THEN n.longitude ELSE p.longitude END longitude, "
							+ "CASE WHEN p.match_range is null THEN n.match_range ELSE p.match_range END match_range, "
							+ "n.id, beacon_major_id, beacon_minor_id, region_label, match_range_lat, match_range_long, "
							+ "opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, "
							+ "opening_hours_fri, opening_hours_sat, opening_hours_sun, offered,beacon_uuid, "
							+ "campaignid, is_polygon, is_external_region "
							+ "FROM notification n "
							+ "LEFT JOIN polygon p on p.notification_internal_id = n.id) n "
							+ "JOIN campaign c ON n.campaignid=c.id LEFT JOIN segmentation_property s ON "
							+ "c.id = s.campaignid WHERE %s",
							openingHoursColumn,
							ignoreCheck.toString());
		}
		query = query + query2;
		return query;
	}

	/**
	 * Maps today's weekday, from the default-time-zone calendar, to the matching opening hours
	 * column name, which callers insert into the SQL. A Wednesday yields opening_hours_wed.
	 */
	private static String getOpeningHoursColumn() {
		final Calendar calendar = Calendar.getInstance();
		final int day = calendar.get(Calendar.DAY_OF_WEEK);
		String openingHours = null;
		switch (day) {
		case Calendar.MONDAY:
			openingHours = "opening_hours_mon";
			break;
		case Calendar.TUESDAY:
			openingHours = "opening_hours_tue";
			break;
		case Calendar.WEDNESDAY:
			openingHours = "opening_hours_wed";
			break;
		case Calendar.THURSDAY:
			openingHours = "opening_hours_thu";
			break;
		case Calendar.FRIDAY:
			openingHours = "opening_hours_fri";
			break;
		case Calendar.SATURDAY:
			openingHours = "opening_hours_sat";
			break;
		case Calendar.SUNDAY:
			openingHours = "opening_hours_sun";
			break;
		}
		return openingHours;
	}

	/**
	 * Loads cooldown values for the given group keys. Keys without a cooldown_group row are absent
	 * from the map and are later skipped by addCooldownGroup.
	 */
	private static Map<String, Cooldown> loadCooldownGroups(
			SQLiteDatabase database, Set<String> regionIds) {
		Map<String, Cooldown> cooldownGroups = new HashMap<>(
				regionIds.size());

		String query = replacePlaceholders(
				"SELECT id, value FROM cooldown_group WHERE id IN (PARAMETERS);",
				regionIds.size());

		Cursor cursor = database.rawQuery(query,
				regionIds.toArray(new String[] {}));
		try {
			while (cursor.moveToNext()) {
				String id = cursor.getString(0);
				int value = cursor.getInt(1);
				cooldownGroups.put(id, new Cooldown(id, value));
			}
		} finally {
			cursor.close();
		}
		return cooldownGroups;
	}

	/**
	 * Groups timespan rows by campaign id text, since a campaign can have several spans. A null
	 * start or end becomes none, which isWithinTimespans reads as unbounded.
	 */
	private static Map<String, List<Timespan>> loadTimespans(
			SQLiteDatabase database, Set<String> timespanIds) {
		// load the timespans per campaign
		if (timespanIds.isEmpty()) { // avoid running the query if it
											// returns no results
			return Collections.emptyMap();
		}
		Map<String, List<Timespan>> timespans = new HashMap<>();

		String query = replacePlaceholders(
				"SELECT campaignId, startTimestamp, endTimestamp FROM timespan "
						+ "WHERE campaignId IN (PARAMETERS);", timespanIds.size());
		Cursor cursor = database.rawQuery(query,
				timespanIds.toArray(new String[] {}));

		try {
			while (cursor.moveToNext()) {
				String id = cursor.getString(0);
				// Stored timestamps are read as milliseconds since the epoch.
				Option<Date> startDate = cursor.isNull(1) ? NoneOption
						.<Date> none() : new SomeOption<>(new Date(cursor.getLong(1)));
				Option<Date> endDate = cursor.isNull(2) ? NoneOption
						.<Date> none() : new SomeOption<>(new Date(cursor.getLong(2)));

				Timespan timespan = new Timespan(startDate, endDate);

				List<Timespan> spans = timespans.get(id);
				if (spans == null) {
					spans = new ArrayList<Timespan>(2);
					timespans.put(id, spans);
				}
				spans.add(timespan);
			}
		} finally {
			cursor.close();
		}
		return timespans;
	}

	/**
	 * Checks the current clock time against today's packed opening hours, inclusive at both ends.
	 */
	private boolean isOpenAt(Integer openingHours,
			boolean hasOpeningHoursForToday) {
		if (!hasOpeningHoursForToday) { // if no opening hours are set,
										// they are ignored.
			return true;
		}
		if (openingHours == null) { // if opening hours are closed, null is
										// stored. Therefore no match
			return false;
		}

		Date now = clock.getDate();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(now);

		// Unpacks four bytes, lowest first: start hour, start minute, end hour, end minute. For
		// example, 9:00 to 17:30 is 9 + (0 << 8) + (17 << 16) + (30 << 24) = 504430601. At 17:30
		// the end test passes; at 17:31 it fails.
		int startHour = (openingHours >> 0 & 0xFF);
		int startMinute = (openingHours >> 8 & 0xFF);
		int endHour = (openingHours >> 16 & 0xFF);
		int endMinute = ((openingHours & ~0xFFFFFF) >> 24);

		int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		int currentMinute = calendar.get(Calendar.MINUTE);
		// Compares hour and then minute without wrapping past midnight, so a window whose end is
		// earlier than its start matches no time.
		if ((currentHour > startHour || (currentHour == startHour && currentMinute >= startMinute))
				&& (currentHour < endHour || (currentHour == endHour && currentMinute <= endMinute))) {
			return true;
		}
		return false;
	}

	/**
	 * Attaches cooldowns, timespans, segmentation properties, custom region fields and trigger
	 * properties to each notification by mutating its collections in place, and returns the
	 * notifications in input order. A notification whose match run was already emitted is skipped
	 * unless it is a polygon row. Cooldowns are appended in this order: app-wide (unless ignored),
	 * campaign, notification key.
	 */
	private static List<RegionNotification> assembleNotifications(
			Collection<IntermediateNotification> intermediateResult,
			Map<String, Cooldown> cooldowns,
			Map<String, List<Timespan>> timespans,
			Map<Integer, Map<String, String>> customRegionFieldsMap,
			Map<String, Map<String, SegmentationProperty>> segmentationProperties,
			Map<Integer, Map<String, String>> triggerProperties) {
		// Build a set of all match runs for which an entry has already been
		// created.
		// We use this to avoid multiple entries by the same match
		// run.
		// Polygons are not filtered, as their match run has one entry per
		// polygon point.
		Set<Integer> matchRuns = new HashSet<>(intermediateResult.size());
		List<RegionNotification> fullyLoaded = new ArrayList<>(intermediateResult.size());

		for (IntermediateNotification hlNotification : intermediateResult) {
			if (matchRuns.contains(hlNotification.notification.matchRun) &&
					!hlNotification.notification.isPolygon) {
				continue;
			}

			RegionNotification notification = hlNotification.notification;
			List<Cooldown> cds = notification.cooldownGroups;

			if (!hlNotification.ignoreAppCooldown) {
				addCooldownGroup(
						"00000000000000000000000000000000",
						cds, cooldowns);
			}
			addCooldownGroup(notification.campaignId,
					cds, cooldowns);
			addCooldownGroup(notification.buildKey(), cds, cooldowns);

			// Timespans are keyed by the local campaign row id text, the same key loadTimespans
			// used.
			List<Timespan> notificationTimespans = timespans.get(Long
					.toString(hlNotification.campaignId));
			if (notificationTimespans != null) {
				notification.timespans.addAll(notificationTimespans);
			}

			if (segmentationProperties.containsKey(notification.campaignId)) {
				notification.segmentationProperties
						.addAll(segmentationProperties.get(
								notification.campaignId)
								.values());
			}

			// add region custom fields
			Map<String, String> customRegionFields = customRegionFieldsMap
					.get(notification.matchRun);
			// Custom fields and trigger properties are keyed by match run, which is the
			// notification's internal id.
			if (customRegionFields != null) {
				notification.customProperties.putAll(customRegionFields);
			}

			// Also add trigger properties
			Map<String, String> trigProps = triggerProperties
					.get(notification.matchRun);
			if (trigProps != null) {
				notification.triggerProperties.putAll(trigProps);
			}

			fullyLoaded.add(notification);
			// The match run is recorded after the notification is added, so the first row for a
			// match run wins and later non-polygon rows are dropped.
			matchRuns.add(hlNotification.notification.matchRun);
		}
		return fullyLoaded;
	}

	/**
	 * Appends the loaded cooldown for a group key, or nothing when that group has no row.
	 */
	private static void addCooldownGroup(String groupName, List<Cooldown> result,
			Map<String, Cooldown> cooldowns) {

		Cooldown cooldown = cooldowns.get(groupName);
		if (cooldown != null) {
			result.add(cooldown);
		}
	}

	/**
	 * Carries a read notification with its ignore_app_cooldown flag and local campaign row id
	 * until assembly. Timespan lookups use this row id, not the server id, and toString leaves it
	 * out.
	 */
	static final class IntermediateNotification {
		final boolean ignoreAppCooldown;
		final long campaignId;
		final RegionNotification notification;

		public IntermediateNotification(RegionNotification notification,
				boolean ignoreAppCooldown, long id) {
			this.notification = notification;
			this.ignoreAppCooldown = ignoreAppCooldown;
			this.campaignId = id;
		}

		@Override
		public String toString() {
			return "IntermediateNotification{" +
					"ignoreAppCooldown=" + ignoreAppCooldown +
					", notification=" + notification +
					'}';
		}
	}

}
