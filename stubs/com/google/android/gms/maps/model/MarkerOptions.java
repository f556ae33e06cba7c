// Stand-in for Google Play services' marker options (the maps service is not available here).
package com.google.android.gms.maps.model;

/**
 * Describes a marker to put on a map.
 */
public final class MarkerOptions {

    private LatLng position;
    /**
     * The icon is stored but has no getter here, whereas Google's class has getIcon.
     */
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
