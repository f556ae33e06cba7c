/*
 * Mutable latitude and longitude pair converted to the maps LatLng by toLatLng and back by
 * fromLatLng. It is written to a parcel as two doubles, latitude first. Neither setter checks the
 * range of its value.
 */
package com.zenrotro.symefen.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * A latitude and longitude pair in degrees that can travel in intents and saved state, unlike the
 * maps LatLng.
 */
public class ParcelableLatLng implements Parcelable {

    private double latitude;
    private double longitude;

    public ParcelableLatLng() {
    }

    /**
     * Reads latitude and then longitude, the same order writeToParcel writes them.
     */
    private ParcelableLatLng(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Builds a new LatLng on every call. LatLng clamps latitude to plus or minus 90, so a stored
     * 95 comes back as 90.
     */
    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * Copies both values into a new object, so later setter calls on the result never touch
     * latLng.
     */
    public static ParcelableLatLng fromLatLng(LatLng latLng) {
        ParcelableLatLng point = new ParcelableLatLng();
        point.latitude = latLng.latitude;
        point.longitude = latLng.longitude;
        return point;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static final Creator<ParcelableLatLng> CREATOR = new Creator<ParcelableLatLng>() {
        @Override
        public ParcelableLatLng createFromParcel(Parcel in) {
            return new ParcelableLatLng(in);
        }

        @Override
        public ParcelableLatLng[] newArray(int size) {
            return new ParcelableLatLng[size];
        }
    };
}
