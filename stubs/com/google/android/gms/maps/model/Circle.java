// Stand-in for Google Play services' map circle (the maps service is not available here): keeps
// its centre and radius.
package com.google.android.gms.maps.model;

/**
 * A circle on a map, made by GoogleMap.addCircle.
 */
public final class Circle {

    private final LatLng center;
    private double radius;

    /**
     * Stand-in plumbing for GoogleMap.addCircle.
     */
    public Circle(CircleOptions options) {
        this.center = options.getCenter();
        this.radius = options.getRadius();
    }

    public LatLng getCenter() {
        return center;
    }

    /**
     * The radius in meters.
     */
    public double getRadius() {
        return radius;
    }

    /**
     * This only stores the value, whereas Google's setRadius redraws the circle on the map.
     */
    public void setRadius(double radius) {
        this.radius = radius;
    }
}
