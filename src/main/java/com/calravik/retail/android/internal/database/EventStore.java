/*
 * Keeps events in one SQLite table named events, holding the session token as id, a type, a date
 * string and the extra map as JSON. The constructor registers the migration that drops and
 * recreates that table, so running it discards stored events. recordEvent, recordEventWithResult
 * and syncEvents all end in insertEvent, which honours the store-events setting and trims error
 * and location_acquired rows after each insert. getPendingEvents reads every row back, and
 * removeEvents or flush delete rows once they are handled.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.services.EventRecorder;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.services.TokenProvider;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.util.Option;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventStore implements EventRecorder {
	private final DatabaseHelper dbHelper;
	/**
	 * Row caps per type applied by trimEvents: at most 30 error rows and 2000 location_acquired
	 * rows are kept.
	 */
	private final int errorLimit = 30;
	private final int locationLimit = 2000;
	private final Preferences settings;
	private final TokenProvider sessionProvider;

	public EventStore(DatabaseHelper dbHelper, Preferences clientState, TokenProvider sessionProvider) {
		this.dbHelper = dbHelper;
		this.settings = clientState;
		this.sessionProvider = sessionProvider;

		dbHelper.addMigration(new Migration() {
			@Override
			public void create(SQLiteDatabase db) {
				// Dropping first lets the plain CREATE TABLE succeed even when the table already
				// exists.
				db.execSQL("DROP TABLE IF EXISTS events;");
				db.execSQL("CREATE TABLE " + "events" + " ( " + "id" + " TEXT, " + " " + "type" + " TEXT, "
						+ "date" + " TEXT, " + "extra" + " TEXT " + ")");
				db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + "events_remote_id_idx" + " ON " + "events"
						+ "(id" + ")");
				db.execSQL("CREATE INDEX IF NOT EXISTS " + "events_type_idx" + " ON " + "events" + "(type"
						+ ")");
			}

			@Override
			public void upgrade(SQLiteDatabase db, int oldVersion) {

			}
		});
	}

	@Override
	public void removeEvents(Collection<Event> events) {
		SQLiteDatabase db = this.dbHelper.getDatabase();
		String[] ids = new String[events.size()];
		int i = 0;

		Event ev;
		// The update clause stores the id only after next() has set ev, so ids holds every event's
		// id in iteration order.
		for (Iterator<Event> iterator = events.iterator(); iterator.hasNext(); ids[i++] = ev.id) {
			ev = iterator.next();
		}

		// One placeholder per id: three events give "id IN (?, ?, ?)" bound to their three ids.
		String idStr = "id" + " IN (" + placeholders(ids.length) + ")";
		db.delete("events", idStr, ids);
	}

	@Override
	public void flush() {
		// A where clause of "1" matches every row, so all events are deleted.
		this.dbHelper.getDatabase().delete("events", "1", null);
	}

	@Override
	public Set<Event> getPendingEvents() {
		// Same pattern and locale as insertEvent, so every stored date parses back.
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
		Cursor c = this.dbHelper.getDatabase()
				.query("events", new String[]{"id", "type", "date", "extra"}, null, null,
						null, null, null);

		try {
			if (!c.moveToFirst()) {
				return Collections.emptySet();
			}

			HashSet<Event> events = new HashSet<>();

			while (!c.isAfterLast()) {
				Map<String, String> extra;
				// Column 3 is extra; a NULL there, which insertEvent writes for an empty map,
				// comes back as an empty map.
				if (!c.isNull(3)) {
					String json = c.getString(3);
					extra = fromJson(json);
				} else {
					extra = new HashMap<>();
				}

				Event event = new Event(c.getString(0), c.getString(1), dateTimeFormat.parse(c.getString(2)),
						extra);
				events.add(event);
				c.moveToNext();
			}

			return events;
		} catch (JSONException e) {
			// A malformed JSON extra or date aborts the whole read; the finally block still closes
			// the cursor.
			throw new RuntimeException("Marshalling error", e);
		} catch (ParseException e) {
			throw new RuntimeException("Unable to parse date", e);
		} finally {
			c.close();
		}
	}

	private void insertEvent(String sessionId, String type, Date date, Map<String, String> extra) {
		// An unset setting defaults to true, so events are stored unless storing was turned off.
		boolean doNotLog = !this.settings.isStoreEvents().getOrDefault(Boolean.TRUE);
		if (doNotLog) {
			return;
		}

		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
		SQLiteDatabase db = this.dbHelper.getDatabase();
		ContentValues row = new ContentValues();
		row.put("id", sessionId);
		row.put("type", type);
		row.put("date", dateTimeFormat.format(date));
		if (extra.isEmpty()) {
			row.putNull("extra");
		} else {
			try {
				row.put("extra", toJson(extra));
			} catch (JSONException e) {
				throw new RuntimeException("Marshalling error", e);
			}
		}

		db.insert("events", null, row);
		// Trimming runs after the insert, so the new row counts toward the limit: the 31st error
		// row pushes out the oldest error row.
		if ("location_acquired".equals(type)) {
			trimEvents("location_acquired", this.locationLimit, db);
		}

		if ("error".equals(type)) {
			trimEvents("error", this.errorLimit, db);
		}

	}

	@Override
	public void recordEvent(String type, Date date, Map<String, String> extra) {
		insertEvent(sessionProvider.getToken(), type, date, extra);
	}

	@Override
	public void recordEventWithResult(String type, Date date, Map<String, String> extra,
			Option<PlotContext> contextResult) {
		if (contextResult.isSome()) {
			// The caller's map is changed in place: context_id and trigger are added to it before
			// the insert.
			extra.put("context_id", contextResult.get().uuid.toString());
			if (contextResult.get().triggerType.equals(TriggerType2.TRIGGER_TRANSITION)) {
				// Transition triggers are stored as the transition name, a dash and the trigger
				// id; other triggers by name only.
				extra.put("trigger",
						TriggerType2.TRIGGER_TRANSITION.name + "-" + contextResult.get().triggerId);
			} else {
				extra.put("trigger", contextResult.get().triggerType.name);
			}
		}

		insertEvent(sessionProvider.getToken(), type, date, extra);
	}

	@Override
	public void syncEvents(Date now, Option<GeoLocationWithAccuracy> location,
			Option<PlotContext> context) {
		HashMap<String, String> extra = new HashMap<>(2);
		if (!location.isNone()) {
			GeoLocationWithAccuracy locationWithAccuracy = location.get();
			extra.put("location",
					locationWithAccuracy.getLatitude() + "," + locationWithAccuracy.getLongitude());
			extra.put("accuracy", locationWithAccuracy.accuracy + "");
		} else {
			// Without a location the event still records an empty location and no accuracy key.
			extra.put("location", "");
		}

		this.recordEventWithResult("location_acquired", now, extra, context);
	}

	private static void trimEvents(String type, int limit, SQLiteDatabase db) {
		// Deletes rows of the type whose id is not among the newest limit rows of that type; the
		// fixed-width date format makes text order match time order.
		db.delete("events",
				"id NOT IN(SELECT id FROM events WHERE type = ? ORDER BY date DESC LIMIT ?) AND type = ?",
				new String[]{type, Integer.toString(limit), type});
	}

	private static String toJson(Map<String, String> map) throws JSONException {
		JSONObject root = new JSONObject();
		Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();

		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			root.put(entry.getKey(), entry.getValue());
		}

		return root.toString();
    }

	private static Map<String, String> fromJson(String json) throws JSONException {
		HashMap<String, String> map = new HashMap<>();
		JSONObject jsonMap = new JSONObject(json);
		Iterator<String> i = jsonMap.keys();

		while (i.hasNext()) {
			String key = i.next();
			// getString turns any JSON value into its string form, so every value comes back as a
			// String.
			map.put(key, jsonMap.getString(key));
		}

		return map;
    }

	private static String placeholders(int len) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < len; ++i) {
			if (i > 0) {
				sb.append(", ");
			}

			sb.append('?');
		}

		return sb.toString();
    }
}
