// Stand-in for Google Play services' bitmap descriptor factory (the maps service is not available
// here).
package com.google.android.gms.maps.model;

/**
 * Makes marker images.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * The default marker pin tinted with {@code hue} (degrees on the colour wheel).
     */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
