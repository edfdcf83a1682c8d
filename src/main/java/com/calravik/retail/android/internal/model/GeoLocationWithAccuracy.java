/*
 * Location that also carries an accuracy value; it is equal only to another instance of this same
 * class with identical coordinates and accuracy.
 */
package com.calravik.retail.android.internal.model;

public final class GeoLocationWithAccuracy extends GeoLocation {
    public final float accuracy;

    public GeoLocationWithAccuracy(double lat, double lon, float accuracy) {
        super(lat, lon);
        this.accuracy = accuracy;
    }

    @Override
    public final String toString() {
        return "LocationWithAccuracy{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", accuracy=" + accuracy +
                '}';
    }

    @Override
    public final boolean equals(/*nullable*/ Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The parent's equals checks the coordinates and also rejects a different class.
        if (!super.equals(o)) return false;

        GeoLocationWithAccuracy that = (GeoLocationWithAccuracy) o;

        return Float.compare(that.accuracy, accuracy) == 0;

    }

    @Override
    public final int hashCode() {
        int result = super.hashCode();
        // Folds the accuracy bits into the parent hash; both float zeros contribute 0, as in the
        // parent.
        result = 31 * result + (accuracy != +0.0f ? Float.floatToIntBits(accuracy) : 0);
        return result;
    }
}
