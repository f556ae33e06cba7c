// Stand-in for Google Play services' location fences (the on-device service is not available
// here): circles that are evaluated against a location with Location.distanceBetween.
package com.google.android.gms.awareness.fence;

import android.location.Location;


/**
 * Builds fences on a circle around a point.
 */
public final class LocationFence {

    private enum Kind {
        ENTERING, EXITING, IN
    }

    private LocationFence() {
    }

    /**
     * A fence that is true at the moment the device enters the circle.
     */
    public static AwarenessFence entering(double latitude, double longitude, double radius) {
        return new CircleFence(Kind.ENTERING, latitude, longitude, radius);
    }

    /**
     * A fence that is true at the moment the device leaves the circle.
     */
    public static AwarenessFence exiting(double latitude, double longitude, double radius) {
        return new CircleFence(Kind.EXITING, latitude, longitude, radius);
    }

    /**
     * A fence that is true while the device is inside the circle (the stand-in answers from the
     * last known location, so the dwell time plays no part).
     */
    public static AwarenessFence in(double latitude, double longitude, double radius,
            long dwellTimeMillis) {
        return new CircleFence(Kind.IN, latitude, longitude, radius);
    }

    private static final class CircleFence extends AwarenessFence {
        private final Kind kind;
        private final double latitude;
        private final double longitude;
        private final double radius;

        CircleFence(Kind kind, double latitude, double longitude, double radius) {
            this.kind = kind;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
        }

        @Override
        int stateAt(Location location) {
            if (location == null) {
                return FenceState.UNKNOWN;
            }
            if (kind != Kind.IN) {
                // Entering and exiting are only true at the moment of a crossing.
                return FenceState.FALSE;
            }
            final float[] distance = new float[1];
            Location.distanceBetween(latitude, longitude,
                    location.getLatitude(), location.getLongitude(), distance);
            return distance[0] <= radius ? FenceState.TRUE : FenceState.FALSE;
        }
    }
}
