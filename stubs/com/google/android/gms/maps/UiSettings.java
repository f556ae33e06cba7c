// Stand-in for Google Play services' map UI settings (the maps service is not available here): keeps
// the switches that are set.
package com.google.android.gms.maps;

/**
 * Switches for the map's own controls.
 */
public final class UiSettings {

    private boolean compassEnabled = true;
    private boolean zoomControlsEnabled;
    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    /**
     * This setter and the two below only store the flag, whereas Google's class changes the
     * controls shown on the map.
     */
    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
