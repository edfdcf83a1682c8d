/*
 * Reads typed values from the current row of an Android Cursor by column name, resolving each name
 * to its position in the projection array given at construction, and walks the rows with mapRows,
 * handing each one to a RowMapper before closing the cursor.
 */
package com.calravik.retail.android.internal.database;

import android.database.Cursor;

import com.calravik.retail.android.internal.util.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class CursorReader {
  /**
   * mapRows calls this once per row, with the reader positioned on that row.
   */
  interface RowMapper<T> {
    T mapRow(CursorReader reader);
  }

  private final Map<String, Integer> columnIndexes;

  private final Cursor cursor;

  public CursorReader(final String[] columns, final Cursor cursor) {
    Preconditions.checkNotNull(columns);
    Preconditions.checkNotNull(cursor);

    // The index is the position in columns, so the array must be the same projection the cursor
    // was queried with; a repeated name keeps its last position.
    this.columnIndexes = new HashMap<String, Integer>(columns.length);
    for (int i = 0; i < columns.length; i++) {
      columnIndexes.put(columns[i], i);
    }

    this.cursor = cursor;
  }

  private int getColumnIndex(final String name) {
    Integer index = columnIndexes.get(name);
    if (index == null) {
      throw new IllegalArgumentException("Unable to find column: " + name);
    } else {
      return index;
    }
  }

  public final int getInt(final String column) {
    return cursor.getInt(getColumnIndex(column));
  }

  public final String getString(final String column) {
    return cursor.getString(getColumnIndex(column));
  }

  public final long getLong(final String column) {
    return cursor.getLong(getColumnIndex(column));
  }

  public final long getLongOrMinusOne(final String column) {
    return cursor.isNull(getColumnIndex(column)) ? -1 : getLong(column);
  }

  public final double getDoubleOrNaN(final String column) {
    return cursor.isNull(getColumnIndex(column)) ? Double.NaN : cursor.getDouble(getColumnIndex(column));
  }

  public final <T> ArrayList<T> mapRows(RowMapper<? extends T> mapper) {
    ArrayList<T> result;
    try {
      // An empty cursor yields an empty list, and the finally closes the cursor on both paths,
      // including when a mapper throws.
      if (!cursor.moveToFirst()) {
        return new ArrayList<T>(0);
      }
      result = new ArrayList<T>();
      do {
        result.add(mapper.mapRow(this));
      } while(cursor.moveToNext());
    } finally {
      cursor.close();
    }
    return result;
  }
}
