/*
 * Requests an orientation reading with no user settings: initViews finishes the activity at once
 * and validation always passes. The bundle, a 60-second timeout and a single z-axis output field
 * come from fixed values.
 */
package com.zenrotro.symefen.ui;

import android.os.Bundle;

import com.zenrotro.symefen.R;

import symefen.request.OrientationRequest;

import plugin.GeoTaskActivity;

import java.util.ArrayList;
import java.util.List;

public class FireOrientation extends GeoTaskActivity {

	public FireOrientation() {
		super(OrientationRequest.class);
	}

	@Override
	protected Bundle buildExtras() {
		return OrientationRequest.createOrientationBundle();
	}

	@Override
	protected String getBlurb() {
		return getString(R.string.blurb_orientation);
	}
	@Override
	protected int getTimeoutMillis() {
		return 60*1000;
	}

	// no settings to edit
	@Override
	protected void initViews(Bundle bundle, Bundle startBundle) {
		finish();
	}

	@Override
	public boolean validateInput() {
		return true;
	}
	
	@Override
	protected List<String> getFieldNames() {
		ArrayList<String> result = new ArrayList<String>();
		// One entry: variable name, title and description on three lines.
		result.add("%gtzaxis\n" + getString(R.string.gtzaxis_title) + "\n" + getString(R.string.gtaxis_desc));
		return result;
		
	}


}
