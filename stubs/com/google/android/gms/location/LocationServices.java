// Stand-in for Google Play services' location API entry point (the fused provider is not available
// here): hands out clients that work on Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

/**
 * Entry point of the location API.
 */
public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
