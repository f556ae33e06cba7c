// Stand-in for Google Play services' circle options (the maps service is not available here).
package com.google.android.gms.maps.model;

/**
 * Describes a circle to put on a map.
 */
public final class CircleOptions {

    private LatLng center;
    private double radius;
    /**
     * The fill colour, stroke colour and stroke width are kept but have no getters, so Circle
     * never uses them, unlike Google's map, which draws with them.
     */
    private int fillColor;
    private int strokeColor = 0xff000000;
    private float strokeWidth = 10F;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    /**
     * The radius in meters.
     */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
}
