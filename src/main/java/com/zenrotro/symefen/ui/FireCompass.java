/*
 * Configures a compass request that takes no user input. initViews finishes at once, and
 * validateInput always accepts. The GeoTaskActivity base receives the request class, a bundle from
 * CompassRequest, a 60-second timeout and two output descriptors.
 */
package com.zenrotro.symefen.ui;

import android.os.Bundle;

import com.zenrotro.symefen.R;

import symefen.request.CompassRequest;
import plugin.GeoTaskActivity;

import java.util.ArrayList;
import java.util.List;

public class FireCompass extends GeoTaskActivity{

    @Override
    protected List<String> getFieldNames() {
        ArrayList<String> list = new ArrayList<>();
        // Each descriptor is variable name, title and description joined by newlines; both share
        // gtnorth_desc.
        list.add("%gtmagnorth\n" + getString(R.string.gtmagnorth_title) + "\n" +
                getString(R.string.gtnorth_desc));
        list.add("%gttruenorth\n" + getString(R.string.gttruenorth_title) + "\n" +
                getString(R.string.gtnorth_desc));
        return list;
    }

    public FireCompass() {
        super(CompassRequest.class);
    }

    @Override
    protected String getBlurb() {
        return getString(R.string.blurb_compass);
    }

    @Override
    protected Bundle buildExtras() {
        return CompassRequest.createCompassBundle();
    }

    @Override
    protected int getTimeoutMillis() {
        // 60000 ms, that is 60 seconds.
        return 60000;
    }

    @Override
    protected void initViews(Bundle savedInstanceState, Bundle extras) {
        finish();
    }

    @Override
    public boolean validateInput() {
        return true;
    }
}
