/*
 * Three region kinds, each with an integer code and a lowercase name. toString returns the name,
 * and fromString maps a name back to its constant, ignoring case.
 */
package com.calravik.retail.android.internal.model;

public enum RegionType {
    GEOFENCE(0, "geofence"),
    BEACON(1, "beacon"),
    EXTERNAL(2, "external");

    public final int code;
    private final String name;
    private static final RegionType[] VALUES = {GEOFENCE, BEACON, EXTERNAL};

    RegionType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    @Override
    public final String toString() {
        return name;
    }

    public static RegionType fromString(String name) {
        final int l = VALUES.length;
        for (int i = 0; i < l; i++) {
            final RegionType regionType = VALUES[i];
            // Matching ignores case, so "Beacon" and "BEACON" both give BEACON. A null name
            // matches nothing and falls through to the exception.
            if (regionType.toString().equalsIgnoreCase(name)) {
                return regionType;
            }
        }
        // Any name other than the three listed throws instead of returning null.
        throw new IllegalArgumentException("Unknown type: " + name);
    }
}
