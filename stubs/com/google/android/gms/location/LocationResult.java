// Stand-in for Google Play services' location result (the fused provider is not available here):
// reads the fix LocationManager puts in its PendingIntent broadcasts (KEY_LOCATION_CHANGED).
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.Collections;
import java.util.List;

/**
 * The locations delivered by one location update broadcast.
 */
public final class LocationResult {

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    /**
     * True when the intent carries a location fix.
     */
    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED);
    }

    /**
     * The result carried by the intent, or null when it carries no fix.
     */
    @SuppressWarnings("deprecation")
    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        final Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        if (location == null) {
            return null;
        }
        // Always holds exactly one fix, taken from LocationManager's extra, whereas Play services'
        // results can batch several locations.
        return new LocationResult(Collections.singletonList(location));
    }

    /**
     * The newest location of this result.
     */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }

    /**
     * The locations of this result, oldest first.
     */
    public List<Location> getLocations() {
        return locations;
    }
}
