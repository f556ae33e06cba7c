// Stand-in for Google Play services' bitmap descriptor (the maps service is not available here):
// remembers the marker hue it was made with.
package com.google.android.gms.maps.model;

/**
 * A marker image, made by {@link BitmapDescriptorFactory}.
 */
public final class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
