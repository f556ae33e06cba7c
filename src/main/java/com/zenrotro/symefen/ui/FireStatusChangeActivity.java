/*
 * Turns a status on or off: one switch decides both the bundle and which blurb is shown. On a
 * fresh start with a valid start bundle, the switch is set from the stored STATUS flag. Input
 * always validates, and the timeout is 30 seconds.
 */
package com.zenrotro.symefen.ui;

import android.os.Bundle;
import android.widget.Switch;

import com.zenrotro.symefen.R;

import symefen.request.StatusChangeRequest;

import plugin.GeoTaskActivity;

public class FireStatusChangeActivity extends GeoTaskActivity {
	private Switch statusSwitch;
	@Override
	protected Bundle buildExtras() {
		boolean checked = statusSwitch.isChecked();
		return StatusChangeRequest.createStatusChangeBundle(this, checked);
	}

	@Override
	protected String getBlurb() {
		boolean on = statusSwitch.isChecked();
		if(on) {
			return getString(R.string.blurb_status_on);
		}
		else {
			return getString(R.string.blurb_status_off);
		}
	}

	@Override
	protected void initViews(Bundle savedBundle, Bundle startBundle) {
		this.setContentView(R.layout.activity_fire_status_change);
		statusSwitch = findViewById(R.id.switch1);
		if(savedBundle == null && isBundleValid(startBundle)) {
			// A missing STATUS reads as false, which leaves the switch off.
			statusSwitch.setChecked(startBundle.getBoolean("com.example.symefen.extra.STATUS"));
		}
		
	}

	public FireStatusChangeActivity() {
		super(StatusChangeRequest.class);
	}

	@Override
	protected int getTimeoutMillis() {
		return 30*1000;
	}

	@Override
	public boolean validateInput() {
		return true;
	}
	

}
