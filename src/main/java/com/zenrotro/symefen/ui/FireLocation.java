/*
 * Configures starting or stopping location updates: spinner position 0 means start and any other
 * position means stop. In start mode, the switch turns off the interval, displacement, priority
 * and variable-button inputs, and validation skips them. onItemSelected and onCheckedChanged share
 * the work of enabling those views. Together, the spinner and switch decide the bundle, blurb,
 * validation and output field names. On a fresh start with a valid start bundle, initViews refills
 * the form from the stored extras.
 */
package com.zenrotro.symefen.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.zenrotro.symefen.R;

import symefen.request.LocationRequest;
import symefen.request.LocationRequest.LocationPriority;

import plugin.GeoTaskActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FireLocation extends GeoTaskActivity 
	implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	
	private EditText intervalEdit;
	private EditText displacementEdit;
	private RadioGroup radioGroup;
	private Spinner actionSpinner;
	private Switch startSwitch; 
	/**
	 * Holds the four priority radio buttons so they can be enabled or disabled one by one.
	 */
	private ArrayList<View> radioViews = new ArrayList<View>();
	private List<ImageButton> buttons = new ArrayList<ImageButton>();

	public FireLocation() {
		super(LocationRequest.class);
	}
	
	private String[] getFieldDescriptions() {
		// Each entry has three newline-separated lines: variable name, title and description.
		// Latitude, longitude and time reuse their title as the description. The array order is
		// speed, accuracy, altitude, bearing, latitude, longitude, time.
		String latDescr = "%gtlatitude\n" + getString(R.string.latitude) + "\n" + getString(R.string.latitude);
		String longDescr = "%gtlongitude\n" + getString(R.string.longitude) + "\n" + getString(R.string.longitude);
		String altDescr = "%gtaltitude\n" + getString(R.string.altitude_title) + "\n" + getString(R.string.altitude_descr);
		String accDescr = "%gtaccuracy\n" + getString(R.string.accuracy_title) + "\n" + getString(R.string.accuracy_descr);
		String spDescr = "%gtspeed\n" + getString(R.string.speed_title) + "\n" + getString(R.string.speed_descr);
		String brDescr = "%gtbearing\n" + getString(R.string.bearing_title) + "\n" + getString(R.string.bearing_descr);
		String tmDescr = "%gttime\n" + getString(R.string.time_title) + "\n" + getString(R.string.time_title);
		String[] result = new String[] {
			spDescr, accDescr, altDescr, brDescr, latDescr, longDescr, tmDescr
		};
		return result;
	}
	@Override
	protected List<String> getFieldNames() {
		// These fields are offered only when starting with the switch on; every other combination
		// falls back to the superclass list.
		if(actionSpinner.getSelectedItemPosition() == 0) {
			    if(startSwitch.isChecked()) {
			    	return Arrays.asList(getFieldDescriptions());
			    }
				else {
					return super.getFieldNames();
				}
		}
		else {
			return super.getFieldNames();
		}
	}

	@Override
	protected Bundle buildExtras() {
		if(actionSpinner.getSelectedItemPosition() ==0 ) {
			LocationPriority type;
			// Maps the checked radio id to a priority. No selection (-1) or an unknown id gives
			// BALANCED; validateInput rejects -1 only when the switch is off.
			switch(radioGroup.getCheckedRadioButtonId()) {
			case R.id.radioBalanced:
				type = LocationPriority.BALANCED;
				break;
			case R.id.radioHighPrecision:
				type = LocationPriority.HIGH_PRECISION;
				break;
			case R.id.radioLowPower:
				type = LocationPriority.LOW_POWER;
				break;
			case R.id.radioNoPower:
				type = LocationPriority.NO_POWER;
				break;
			default:
					type = LocationPriority.BALANCED;
			}
			String interval = intervalEdit.getText().toString();
			String distance = displacementEdit.getText().toString();
			boolean last = startSwitch.isChecked();
			// Interval and distance go as raw text, so variable references are kept.
			return LocationRequest.createStartLocationBundle(this,last,interval, distance,type);
		}
		else {
			return LocationRequest.createStopLocationBundle(this);
		}
	}

	@Override
	protected String getBlurb() {
		if(actionSpinner.getSelectedItemPosition() == 0) {
			return getString(R.string.start_location);
		}
		else {		
			return getString(R.string.stop_location);
		}
	}
	@Override
	protected void initViews(Bundle saved, Bundle startBundle) {

		this.setContentView(R.layout.activity_fire_location);
		intervalEdit = findViewById(R.id.editTextInterval);
		actionSpinner = findViewById(R.id.location_actions);
		actionSpinner.setOnItemSelectedListener(this);
		radioGroup = findViewById(R.id.radios);
		displacementEdit = findViewById(R.id.editTextDisplacement);
		startSwitch = findViewById(R.id.checkBox);
		startSwitch.setOnCheckedChangeListener(this);
		radioViews.add(findViewById(R.id.radioBalanced));
		radioViews.add(findViewById(R.id.radioHighPrecision));
		radioViews.add(findViewById(R.id.radioLowPower));
		radioViews.add(findViewById(R.id.radioNoPower));
		ImageButton ibutton = findViewById(R.id.imageButtonIntervalVar);
		setupVariableButton(ibutton, intervalEdit);
		ibutton.setOnClickListener(this);
		buttons.add(ibutton);
		ImageButton dbutton = findViewById(R.id.imageButtonDisplacementVar);
		setupVariableButton(dbutton, displacementEdit);
		dbutton.setOnClickListener(this);
		buttons.add(dbutton);
		// Only a fresh start is refilled; a missing START reads as false and selects stop.
		if(saved == null && isBundleValid(startBundle)) {
			boolean start = startBundle.getBoolean("com.example.symefen.extra.START");
			if (start) {
				actionSpinner.setSelection(0);
				intervalEdit.setText(startBundle.getString("com.example.symefen.extra.INTERVAL"));
				// Displacement defaults to "" when the key is absent, which validateInput accepts.
				displacementEdit.setText(startBundle.getString("com.example.symefen.extra.DISPLACEMENT", ""));
				// UPD_TYPE holds the enum ordinal and is indexed back into values(); a missing key
				// reads as 0, the first constant.
				LocationPriority updType = LocationRequest.LocationPriority.values()[startBundle.getInt("com.example.symefen.extra.UPD_TYPE")];
				switch(updType) {
				case BALANCED:
					radioGroup.check(R.id.radioBalanced);
					break;
				case HIGH_PRECISION:
					radioGroup.check(R.id.radioHighPrecision);
					break;
				case LOW_POWER:
					radioGroup.check(R.id.radioLowPower);
					break;
				case NO_POWER:
					radioGroup.check(R.id.radioNoPower);
					break;
				default:
					break;
				}
				boolean last = startBundle.getBoolean("com.example.symefen.extra.GET_LAST");
				startSwitch.setChecked(last);
			}
			else {
				actionSpinner.setSelection(1);
			}
		}

	}
	@Override
	public boolean validateInput() {
		if(actionSpinner.getSelectedItemPosition() == 0) {
			// With the switch on, the other fields are disabled and not checked at all.
			if(startSwitch.isChecked()) {
				return true;
			}
			// no priority selected
			if(radioGroup.getCheckedRadioButtonId() == -1) {
				Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
				return false;
			}
			// Displacement is optional: empty text passes, and anything else must parse as an int
			// or match the variable pattern. Only the format is checked here, not a range.
			if(!displacementEdit.getText().toString().isEmpty()) {
				try {
					Integer.parseInt(displacementEdit.getText().toString());
				}
				catch(NumberFormatException ex) {
					// not a number: accept a variable reference instead
					String search="%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)";
					if(!displacementEdit.getText().toString().matches(search)) {
						Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
						return false;
					}
				}
			}
			// The interval is required and gets the same int-or-variable check: "" fails, while
			// "30" and "%secs" pass.
			if(intervalEdit.getText().toString().isEmpty()) {
				Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
				return false;
			}
			
			try {
				Integer.parseInt(intervalEdit.getText().toString());
			}
			catch(NumberFormatException ex) {
				String search="%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)";
				if(!intervalEdit.getText().toString().matches(search)) {
					Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
					return false;
				}
			}
			

		}
		return true;
	}
	@Override
	protected int getTimeoutMillis() {
		// Start and stop both allow 30 seconds.
		return 30*1000;
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Start re-enables the switch but unlocks the other inputs only when the switch is off;
		// when it is on, they stay as onCheckedChanged left them. Any other position disables
		// everything, the switch included.
		switch(position) {
		case 0:
			startSwitch.setEnabled(true);
			boolean checked = startSwitch.isChecked();
			if(!checked) {
				intervalEdit.setEnabled(true);
				displacementEdit.setEnabled(true);
				for(View v : radioViews) {
					v.setEnabled(true);
				}
				for(ImageButton b : buttons) {
					b.setEnabled(true);
				}
			}
			break;
		default:
			intervalEdit.setEnabled(false);
			displacementEdit.setEnabled(false);
			for(View v : radioViews) {
				v.setEnabled(false);
			}
			for(ImageButton b : buttons) {
				b.setEnabled(false);
			}
			startSwitch.setEnabled(false);
			break;
		}
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Does not read the spinner. In stop mode the switch is disabled, so the user cannot
		// toggle it there.
		if(isChecked) {
			intervalEdit.setEnabled(false);
			displacementEdit.setEnabled(false);
			for(View v : radioViews) {
				v.setEnabled(false);
			}
			for(ImageButton b : buttons) {
				b.setEnabled(false);
			}
		}
		else {
			intervalEdit.setEnabled(true);
			displacementEdit.setEnabled(true);
			for(View v : radioViews) {
				v.setEnabled(true);
			}
			for(ImageButton b : buttons) {
				b.setEnabled(true);
			}
		}
		
	}
	@Override
	public void onClick(View v) {
		// Both variable buttons share this listener, so the view id tells them apart.
		showVariableSelection(v.getId());
	}
}
