/*
 * Looks up a place name on a background thread and publishes its coordinates through LiveData.
 * lookupAddress creates one MutableLiveData on first use, starts geocode and returns that same
 * object on every call, so an observer from one call also sees the results of later lookups.
 * geocode runs the Geocoder off the main thread and hands a GeocodeResult to the main thread in
 * onPostExecute, where setValue is allowed.
 */
package com.zenrotro.symefen.ui;

import android.annotation.SuppressLint;
import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

import viewmodel.BaseViewModel;

public class GeocodeViewModel extends BaseViewModel
{
    public GeocodeViewModel(Application application) {
        super(application);
    }

    public enum GeocodeStatus {
        ADDRESS_FOUND, ADDRESS_NOT_FOUND, SERVICE_NOT_AVAIL;
    }

    /**
     * Holds the outcome of one lookup; latLng is set only when status is ADDRESS_FOUND and stays
     * null otherwise.
     */
    public static class GeocodeResult {
        GeocodeStatus status;
        LatLng latLng;
    }

    private MutableLiveData<GeocodeResult> result;

    @SuppressLint("StaticFieldLeak")
    private void geocode(String addressName) {

        AsyncTask<String, Void, GeocodeResult> task = new AsyncTask<String, Void, GeocodeResult>() {

            @Override
            protected GeocodeResult doInBackground(String... strings) {
                Geocoder geocoder = new Geocoder(getAppContext());
                GeocodeResult ret = new GeocodeResult();
                List<Address> addressList = null;
                try {
                    // Asks for at most one match, and only the first entry is read below.
                    addressList = geocoder.getFromLocationName(strings[0], 1);
                } catch (IOException e) {
                    // Any I/O failure, such as a network error, means the service is unavailable.
                    ret.status = GeocodeStatus.SERVICE_NOT_AVAIL;
                }

                // The list stays null when the IOException branch ran, so status becomes
                // ADDRESS_NOT_FOUND only if the catch did not already set SERVICE_NOT_AVAIL.
                if (addressList == null || addressList.isEmpty()) {
                    if (ret.status == null) {
                        ret.status = GeocodeStatus.ADDRESS_NOT_FOUND;
                    }

                    return ret;
                }

                ret.status = GeocodeStatus.ADDRESS_FOUND;
                ret.latLng = new LatLng(addressList.get(0).getLatitude(), addressList.get(0).getLongitude());
                return ret;
            }

            @Override
            protected void onPostExecute(GeocodeResult geocodeResult) {

                result.setValue(geocodeResult);
            }
        };

        task.execute(addressName);

    }

    /**
     * The LiveData must exist before geocode runs, because onPostExecute writes its result into
     * this field.
     */
    public LiveData<GeocodeResult> lookupAddress(String address) {
        if (result == null) {
            result = new MutableLiveData<GeocodeResult>();
        }
        geocode(address);
        return result;
    }
}
