/*
 * Supplies the stored geotriggers by reading every row of the geohash table as a TimedValue of its
 * value and version. An empty table yields an empty list; otherwise the do-while after moveToFirst
 * visits each row once, and the cursor is closed in every case.
 */
package com.calravik.retail.android.internal.database;

import android.database.Cursor;

import com.calravik.retail.android.internal.services.GeotriggerSource;
import com.calravik.retail.android.internal.model.TimedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public final class GeohashSourceDao implements GeotriggerSource {
	private final DatabaseHelper dbHelper;

	public GeohashSourceDao(DatabaseHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	@Override
	public Collection<TimedValue> getGeotriggers() {
		Cursor c = this.dbHelper.getDatabase().query("geohash", new String[]{"value", "version"}, null, null, null, null, null);

		try {
			if (!c.moveToFirst()) {
				return Collections.emptyList();
			} else {
				ArrayList<TimedValue> values = new ArrayList<>();

				do {
					values.add(new TimedValue(c.getString(0), c.getLong(1)));
				} while (c.moveToNext());

				return values;
			}
		} finally {
			c.close();
		}
	}
}
