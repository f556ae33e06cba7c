// Stand-in for Google Play services' map marker (the maps service is not available here): keeps its
// position.
package com.google.android.gms.maps.model;

/**
 * A marker on a map, made by GoogleMap.addMarker.
 */
public final class Marker {

    private final LatLng position;

    /**
     * Stand-in plumbing for GoogleMap.addMarker.
     */
    public Marker(MarkerOptions options) {
        // Only the position is copied, so any icon set on the options is dropped.
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }
}
