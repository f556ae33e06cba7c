// Stand-in for Google Play services' camera position (the maps service is not available here).
package com.google.android.gms.maps.model;

/**
 * Where the map's camera points and how far it is zoomed in.
 */
public final class CameraPosition {

    /**
     * There are no tilt or bearing fields, which Google's CameraPosition has.
     */
    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }
}
