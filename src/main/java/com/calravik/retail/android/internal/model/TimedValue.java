/*
 * Immutable pair of a geohash string and a version number, compared and hashed on both.
 */
package com.calravik.retail.android.internal.model;

public final class TimedValue {
    public final String geohash;
    public final long version;

    public TimedValue(String geohash, long version) {
        this.geohash = geohash;
        this.version = version;
    }

    @Override
    public final boolean equals(/*Nullable*/ Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimedValue that = (TimedValue) o;

        if (version != that.version) return false;
        // A null geohash is allowed and equals only another null geohash with the same version.
        return geohash != null ? geohash.equals(that.geohash) : that.geohash == null;
    }

    @Override
    public final int hashCode() {
        int result = geohash != null ? geohash.hashCode() : 0;
        // The long version is folded to 32 bits by XORing its high and low halves, as
        // Long.hashCode does; for example, version 1 contributes 1.
        result = 31 * result + (int) (version ^ (version >>> 32));
        return result;
    }
}
