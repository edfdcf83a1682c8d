package com.calravik.retail.android.internal.database;

public final class SqlUtil {
    private SqlUtil() {
    }

    /** Replaces the PARAMETERS marker of a query with count '?' placeholders, separated by commas. */
    public static String replacePlaceholders(String query, int count) {
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < count; i++) {
            placeholders.append(i == 0 ? "?" : ",?");
        }
        // A count of 3 gives "?,?,?"; a count of 0 replaces the marker with nothing.
        return query.replace("PARAMETERS", placeholders);
    }
}
