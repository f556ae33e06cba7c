/*
 * Mutable value for one area, filled through setters by the database helper and the services and
 * passed between components as a Parcelable. Equality and hash use the name alone, matching the
 * name key of the table. So two areas with the same name but different centers are equal in sets
 * and lists, and a lookup by name alone is enough for deleteArea.
 */
package com.zenrotro.symefen.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A circular area to monitor: a unique name, a center, a radius in metres and the loitering delay
 * in seconds before the dwelling event. Two areas are equal when their names are.
 */
public class MonitoringArea implements Parcelable {

    private String name;
    private int delay;
    /**
     * Null for a new area until its center is placed.
     */
    private ParcelableLatLng center;
    private double radius;

    public MonitoringArea() {
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them: name, delay, center, radius.
     * Changing one order without the other garbles every field after the change.
     */
    private MonitoringArea(Parcel in) {
        name = in.readString();
        delay = in.readInt();
        center = in.readParcelable(ParcelableLatLng.class.getClassLoader());
        radius = in.readDouble();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public ParcelableLatLng getCenter() {
        return center;
    }

    public void setCenter(ParcelableLatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MonitoringArea)) {
            return false;
        }
        // Objects.equals makes two areas whose names are both null equal to each other.
        return Objects.equals(name, ((MonitoringArea) o).name);
    }

    @Override
    public int hashCode() {
        // Agrees with equals; a null name hashes to 0.
        return Objects.hashCode(name);
    }

    /**
     * The name, as the area list shows it.
     */
    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(delay);
        dest.writeParcelable(center, flags);
        dest.writeDouble(radius);
    }

    /**
     * Parcelable requires this public static field named CREATOR; readParcelable and typed parcel
     * lists look it up by that name.
     */
    public static final Creator<MonitoringArea> CREATOR = new Creator<MonitoringArea>() {
        @Override
        public MonitoringArea createFromParcel(Parcel in) {
            return new MonitoringArea(in);
        }

        @Override
        public MonitoringArea[] newArray(int size) {
            return new MonitoringArea[size];
        }
    };
}
