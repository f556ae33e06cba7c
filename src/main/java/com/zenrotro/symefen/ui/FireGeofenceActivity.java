/*
 * Edits a geofence action: spinner position 0 means add/modify and any other position means
 * delete. That position decides which fields are enabled and which bundle, blurb, extra keys and
 * timeout are handed to the superclass. On a fresh start with a valid start bundle, initViews
 * refills the form from the stored extras. validateInput requires a name for both actions; for
 * add/modify, each numeric field must either parse and fall in its range or match a
 * variable-reference pattern.
 */
package com.zenrotro.symefen.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenrotro.symefen.R;

import symefen.request.GeofenceRequest;
import symefen.request.GeofenceRequest.GeofenceSubType;

import plugin.GeoTaskActivity;

import java.util.ArrayList;
import java.util.List;

public class FireGeofenceActivity 
	extends GeoTaskActivity
	implements AdapterView.OnItemSelectedListener, View.OnClickListener {
	
	private Spinner actionSpinner;
	private EditText latitudeEdit;
	private EditText longitudeEdit;
	private EditText radiusEdit;
	private EditText nameEdit;
	private EditText loiteringEdit;
	/**
	 * Holds only the latitude, longitude, radius and loitering buttons, so onItemSelected can
	 * toggle them together; the name button is left out and stays usable in delete mode, where the
	 * name is still sent.
	 */
	private List<ImageButton> variableButtons = new ArrayList<ImageButton>();
	private AlertDialog dialog;
	public FireGeofenceActivity() {
		super(GeofenceRequest.class);
	}

	@Override
	protected Bundle buildExtras() {
		String name = nameEdit.getText().toString();
		// Field text is passed as typed, without parsing, so a variable reference reaches the
		// bundle builder as it is; any position other than 0 builds a delete bundle from the name
		// alone.
		if(actionSpinner.getSelectedItemPosition() == 0) {
			String loitering = loiteringEdit.getText().toString();
			String radius = radiusEdit.getText().toString();
			String lat = latitudeEdit.getText().toString();
			String lon = longitudeEdit.getText().toString();
		
			return GeofenceRequest.createAddModifyGeofenceBundle(this, name, lat, lon, radius, loitering);
		}
		else {
			return GeofenceRequest.createDeleteGeofenceBundle(this, name);
		}

	}
	@Override
	protected String getBlurb() {
		String name = nameEdit.getText().toString();
		if(actionSpinner.getSelectedItemPosition()==0) {
			return getString(R.string.blurb_add_modify, name);
		}
		else {
			return getString(R.string.blurb_delete,name);
		}
	}

	@Override
	protected void initViews(Bundle savedBundle, Bundle startBundle) {

		this.setContentView(R.layout.activity_firegeofence);
		actionSpinner = findViewById(R.id.spinnerGeofenceAction);
		actionSpinner.setOnItemSelectedListener(this);
		
		nameEdit = findViewById(R.id.editTextName);
		radiusEdit = findViewById(R.id.editTextRadius);
		latitudeEdit = findViewById(R.id.editTextLatitude);
		longitudeEdit = findViewById(R.id.editTextLongitude);
		loiteringEdit = findViewById(R.id.editTextLoitering);
		ImageButton nameButton = findViewById(R.id.imageButtonNameVar);
		setupVariableButton(nameButton, nameEdit);
		nameButton.setOnClickListener(this);
		ImageButton latButton = findViewById(R.id.imageButtonLatitudeVar);
		setupVariableButton(latButton, latitudeEdit);
		latButton.setOnClickListener(this);
		variableButtons.add(latButton);
		ImageButton longButton = findViewById(R.id.imageButtonLongitudeVar);
		setupVariableButton(longButton, longitudeEdit);
		longButton.setOnClickListener(this);
		variableButtons.add(longButton);
		ImageButton radButton = findViewById(R.id.imageButtonRadiusVar);
		setupVariableButton(radButton, radiusEdit);
		radButton.setOnClickListener(this);
		variableButtons.add(radButton);
		ImageButton loitButton = findViewById(R.id.imageButtonLoiteringVar);
		setupVariableButton(loitButton, loiteringEdit);
		loitButton.setOnClickListener(this);
		variableButtons.add(loitButton);
		// Only a fresh start is refilled, so a recreated activity is not overwritten with the
		// start values. Any sub type other than ADD_MODIFY_GEOFENCE, including a missing one, is
		// treated as delete and fills only the name.
		if(savedBundle==null && isBundleValid(startBundle)) {
			String type = startBundle.getString("com.example.symefen.extra.SUB_TYPE");
			if(GeofenceSubType.ADD_MODIFY_GEOFENCE.toString().equals(type)) {
				actionSpinner.setSelection(0);
				nameEdit.setText(startBundle
						.getString("com.example.symefen.extra.GEOFENCE_NAME"));
				radiusEdit.setText(startBundle.getString("com.example.symefen.extra.RADIUS"));
				latitudeEdit.setText(startBundle.getString("com.example.symefen.extra.ORIG_LAT"));
				longitudeEdit.setText(startBundle.getString("com.example.symefen.extra.ORIG_LON"));
				loiteringEdit.setText(startBundle.getString("com.example.symefen.extra.LOITERING_DELAY"));
				
			}
			else {
				actionSpinner.setSelection(1);
				nameEdit.setText(startBundle
						.getString("com.example.symefen.extra.GEOFENCE_NAME"));
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog that is still on screen as the activity goes away, then drops the
		// reference.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// In delete mode the four location fields and their buttons are disabled, leaving only the
		// name, which is all the delete bundle uses.
		if(actionSpinner.getSelectedItemPosition()==0) {
			radiusEdit.setEnabled(true);
			latitudeEdit.setEnabled(true);
			longitudeEdit.setEnabled(true);
			loiteringEdit.setEnabled(true);
			for(ImageButton b : variableButtons) {
				b.setEnabled(true);
			}
		}
		else {
			radiusEdit.setEnabled(false);
			latitudeEdit.setEnabled(false);
			longitudeEdit.setEnabled(false);
			loiteringEdit.setEnabled(false);
			for(ImageButton b : variableButtons) {
				b.setEnabled(false);
			}
		}
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public boolean validateInput() {
		String name = nameEdit.getText().toString();
		// The name is required for both actions; an empty name shows the invalid-input toast and
		// stops.
		if(name.isEmpty()) {
			Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
			return false;
		}
		if(actionSpinner.getSelectedItemPosition()==0) {
			name = radiusEdit.getText().toString();
			if(name.isEmpty()) {
				Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
				return false;
			}
			try {
				Integer rad = Integer.parseInt(radiusEdit.getText().toString());
				// The radius must be a whole number from 1 to 100000: "0" and "150000" fail, "500"
				// passes. A decimal such as "50.5" makes parseInt throw and then fails the
				// variable check.
				if(rad <= 0 || rad > 100*1000) {
					Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
					return false;
				}
			}
			catch(NumberFormatException ex) {
				// not a number: accept a variable reference instead
				String search = "%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)";
				// The pattern wants % plus a name of at least two letters or digits, with
				// underscores allowed only inside, optionally followed by a number or a second
				// such name in parentheses. "%ab", "%dist(2)" and "%arr(%idx)" match, while "%a"
				// and "%_x" do not.
				if(!radiusEdit.getText().toString().matches(search)) {
					Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
					return false;
				}
			}
			name = latitudeEdit.getText().toString();
			if(name.isEmpty()) {
				Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
				return false;
			}
			try {
				Float f = Float.parseFloat(latitudeEdit.getText().toString());
				// Latitude is parsed as a float and must lie in -90..90 inclusive: "-91" fails,
				// "45.5" passes. Non-numbers get the same variable check as the radius.
				if(f < -90 || f > 90) {
					Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
					return false;
				}
			}
			catch(NumberFormatException ex) {
				String search = "%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)";
				if(!latitudeEdit.getText().toString().matches(search)) {
					Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
					return false;
				}
			}
			name = longitudeEdit.getText().toString();
			if(name.isEmpty()) {
				Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
				return false;
			}
			try {
				Float f = Float.parseFloat(longitudeEdit.getText().toString());
				// Longitude must lie in -180..180 inclusive.
				if(f < -180 || f > 180) {
					Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
					return false;
				}
			}
			catch(NumberFormatException ex) {
				String search = "%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)";
				if(!longitudeEdit.getText().toString().matches(search)) {
					Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
					return false;
				}
			}
			name = loiteringEdit.getText().toString();
			if(name.isEmpty()) {
				Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
				return false;
			}
			try {
				Integer rad = Integer.parseInt(loiteringEdit.getText().toString());
				// Loitering must be a whole number from 1 to 60: "0" and "61" fail.
				if(rad < 1 || rad > 60) {
					Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
					return false;
				}
			}
			catch(NumberFormatException ex) {
				String search = "%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)";
				if(!loiteringEdit.getText().toString().matches(search)) {
					Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
					return false;
				}
			}
		}
		return true;
	}
	@Override
	protected List<String>getExtraKeys() {
		// Add/modify lists the five keys its bundle fills; delete uses the superclass list.
		if(actionSpinner.getSelectedItemPosition()==0) {
			ArrayList<String> result = new ArrayList<String>();
			result.add("com.example.symefen.extra.GEOFENCE_NAME");
			result.add("com.example.symefen.extra.LOITERING_DELAY");
			result.add("com.example.symefen.extra.ORIG_LAT");
			result.add("com.example.symefen.extra.ORIG_LON");
			result.add("com.example.symefen.extra.RADIUS");
			return result;
		}
		else {
			return super.getExtraKeys();
		}
	}
	@Override
	protected int getTimeoutMillis () {
		// Add/modify allows 120 seconds and delete 30 seconds.
		if(actionSpinner.getSelectedItemPosition() == 0 ) {
			return 120*1000;
		}
		else {
			return 30*1000;
		}
	}
	@Override
	public void onClick(View v) {
		// Every variable button shares this listener, so the view id is what tells them apart.
		showVariableSelection(v.getId());
	}

}
