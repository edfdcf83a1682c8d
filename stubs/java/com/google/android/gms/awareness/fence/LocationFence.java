/*
 * Stand-in for Awareness' LocationFence: a circle entered or exited.
 */
package com.google.android.gms.awareness.fence;

public final class LocationFence extends AwarenessFence {
    public final double latitude, longitude, radius;
    public final boolean entering;

    private LocationFence(double latitude, double longitude, double radius, boolean entering) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.entering = entering;
    }

    public static AwarenessFence entering(double latitude, double longitude, double radius) {
        return new LocationFence(latitude, longitude, radius, true);
    }

    public static AwarenessFence exiting(double latitude, double longitude, double radius) {
        return new LocationFence(latitude, longitude, radius, false);
    }
}
