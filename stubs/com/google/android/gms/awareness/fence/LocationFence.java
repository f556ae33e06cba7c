// Stand-in for Google Play services' location fences (the on-device service is not available
// here): circles that follow the device's fixes with Location.distanceBetween and the dwell time.
package com.google.android.gms.awareness.fence;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;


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
     * A fence that is true from the fix that first lies inside the circle after one outside, until
     * the next fix.
     */
    public static AwarenessFence entering(double latitude, double longitude, double radius) {
        return new CircleFence(Kind.ENTERING, latitude, longitude, radius, 0);
    }

    /**
     * A fence that is true from the fix that first lies outside the circle after one inside, until
     * the next fix.
     */
    public static AwarenessFence exiting(double latitude, double longitude, double radius) {
        return new CircleFence(Kind.EXITING, latitude, longitude, radius, 0);
    }

    /**
     * A fence that is true once the device has stayed inside the circle for the dwell time, until it
     * leaves.
     */
    public static AwarenessFence in(double latitude, double longitude, double radius,
            long dwellTimeMillis) {
        return new CircleFence(Kind.IN, latitude, longitude, radius, dwellTimeMillis);
    }

    private static final class CircleFence extends AwarenessFence {
        private final Kind kind;
        private final double latitude;
        private final double longitude;
        private final double radius;
        private final long dwellTimeMillis;
        /** The last location followed; null before the first. */
        private Location seen;
        /** Whether the last location and the one before it lie inside; null when not known. */
        private Boolean inside;
        private Boolean wasInside;
        /** Elapsed realtime at which the device was first seen inside, this stay. */
        private long insideSince;

        CircleFence(Kind kind, double latitude, double longitude, double radius,
                long dwellTimeMillis) {
            this.kind = kind;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.dwellTimeMillis = dwellTimeMillis;
        }

        /**
         * A location equal to the last one followed (a query or a recheck of the same fix) does not
         * move the fence on; the first location only sets where the device is, with no crossing.
         */
        @Override
        synchronized int stateAt(Location location, Runnable recheck) {
            if (location != null && !isSameFix(location, seen)) {
                seen = new Location(location);
                wasInside = inside;
                final float[] distance = new float[1];
                Location.distanceBetween(latitude, longitude,
                        location.getLatitude(), location.getLongitude(), distance);
                inside = distance[0] <= radius;
                if (inside && !Boolean.TRUE.equals(wasInside)) {
                    insideSince = SystemClock.elapsedRealtime();
                    if (kind == Kind.IN) {
                        new Handler(Looper.getMainLooper()).postDelayed(recheck, dwellTimeMillis);
                    }
                }
            }
            if (inside == null) {
                return FenceState.UNKNOWN;
            }
            final boolean state;
            switch (kind) {
                case ENTERING:
                    // Stays true until the next distinct fix, whereas Play services keeps an
                    // entering or exiting fence true only briefly after the crossing.
                    state = inside && Boolean.FALSE.equals(wasInside);
                    break;
                case EXITING:
                    state = !inside && Boolean.TRUE.equals(wasInside);
                    break;
                default:
                    state = inside
                            && SystemClock.elapsedRealtime() - insideSince >= dwellTimeMillis;
            }
            return state ? FenceState.TRUE : FenceState.FALSE;
        }

        private static boolean isSameFix(Location a, Location b) {
            return b != null && a.getLatitude() == b.getLatitude()
                    && a.getLongitude() == b.getLongitude() && a.getTime() == b.getTime()
                    && a.getElapsedRealtimeNanos() == b.getElapsedRealtimeNanos();
        }
    }
}
