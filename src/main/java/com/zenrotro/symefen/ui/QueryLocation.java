/*
 * Location query task that takes no input: initViews finishes the activity at once, validateInput
 * always accepts, and buildExtras leaves the bundle to LocationQuery. getFieldNames lists the
 * seven output variables, each as name, title and description separated by newlines.
 */
package com.zenrotro.symefen.ui;

import android.os.Bundle;

import com.zenrotro.symefen.R;

import symefen.request.LocationQuery;
import plugin.GeoTaskActivity;

import java.util.Arrays;
import java.util.List;

public class QueryLocation extends GeoTaskActivity
{
    public QueryLocation() {
        super(LocationQuery.class);
    }

    @Override
    protected String getBlurb() {
        return getString(R.string.blurb_location);
    }

    @Override
    protected Bundle buildExtras() {
        return LocationQuery.createLocationQueryBundle(this);
    }

    @Override
    protected List<String> getFieldNames() {
        return Arrays.asList(buildDescriptions());
    }

    @Override
    protected void initViews(Bundle savedInstanceState, Bundle extras) {
        // No layout is set; the activity closes as soon as setup reaches this point.
        finish();
    }

    /**
     * The order of the returned array is the order in which getFieldNames lists the variables.
     */
    private String[] buildDescriptions() {

        String speed = "%gtspeed\n" + getString(R.string.speed_title) + "\n" + getString(R.string.speed_descr);
        String accuracy = "%gtaccuracy\n" + getString(R.string.accuracy_title) + "\n" + getString(R.string.accuracy_descr);
        String altitude = "%gtaltitude\n" + getString(R.string.altitude_title) + "\n" + getString(R.string.altitude_descr);
        String bearing = "%gtbearing\n" + getString(R.string.bearing_title) + "\n" + getString(R.string.bearing_descr);
        String latitude = "%gtlatitude\n" + getString(R.string.latitude) + "\n" + getString(R.string.latitude);
        String longitude = "%gtlongitude\n" + getString(R.string.longitude) + "\n" + getString(R.string.longitude);
        String time = "%gttime\n" + getString(R.string.time_title) + "\n" + getString(R.string.time_title);

        return new String[]{speed, accuracy, altitude, bearing, latitude, longitude, time};
    }

    @Override
    public boolean validateInput() {
        return true;
    }
}
