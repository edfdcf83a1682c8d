/*
 * Immutable latitude/longitude pair, extended by GeoLocationWithAccuracy; equality holds only
 * between objects of exactly the same class.
 */
package com.calravik.retail.android.internal.model;

public class GeoLocation {
    protected final double latitude;
    protected final double longitude;

    public GeoLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof keeps a plain location from equalling a subclass
        // instance, so equals stays symmetric across the hierarchy.
        if (o == null || getClass() != o.getClass()) return false;

        GeoLocation location = (GeoLocation) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        if (Double.compare(location.latitude, latitude) != 0) return false;
        return Double.compare(location.longitude, longitude) == 0;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // -0.0 compares equal to +0.0 here, so both zeros hash to 0; that agrees with equals,
        // since unequal objects may share a hash.
        temp = latitude != +0.0d ? Double.doubleToLongBits(latitude) : 0L;
        result = (int) (temp ^ (temp >>> 32));
        temp = longitude != +0.0d ? Double.doubleToLongBits(longitude) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Location{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
