/*
 * Configures a geocoding request in one of two modes chosen by a spinner. Position 0 looks up an
 * address from latitude and longitude, and position 1 looks up coordinates from an address text.
 * getBlurb, buildExtras, getFieldNames, getExtraKeys and validateInput all read the current
 * spinner position, so they agree on the mode, while onItemSelected switches which input layout is
 * visible. initViews inflates the layout, wires the three variable buttons and, on a fresh start
 * with a valid bundle, restores mode and text from extras, using the GEOCODING_ADDRESS_LOOKUP
 * boolean to choose the mode.
 */
package com.zenrotro.symefen.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenrotro.symefen.R;

import symefen.request.GeocodingRequest;
import plugin.GeoTaskActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FireGeocoding extends GeoTaskActivity implements
        Spinner.OnItemSelectedListener, View.OnClickListener{

    /**
     * Assigned in initViews; every mode-dependent method reads modeSpinner, so none of them can
     * run before initViews.
     */
    private EditText latitudeField;
    private EditText longitudeField;
    private EditText addressField;
    private LinearLayout addressLayout;
    private LinearLayout coordinatesLayout;
    private Spinner modeSpinner;

    /**
     * Address-lookup outputs, each as "%name\ntitle"; the url entry uses the literal title "Url"
     * rather than a string resource.
     */
    private String[] getAddressInfoItems() {
        return new String[]{
                "%gtaddress\n" + getString(R.string.gtaddress_title),
                "%gtcountryname\n" + getString(R.string.gtcountryname_title),
                "%gtcountrycode\n" + getString(R.string.gtcountrycode_title),
                "%gtlocality\n" + getString(R.string.gtlocality_title),
                "%gtphone\n" + getString(R.string.gtphone_title),
                "%gtpostalcode\n" + getString(R.string.gtpostal_code_title),
                "%gturl\nUrl"
        };
    }

    /**
     * Coordinate-lookup mode yields only these two outputs.
     */
    private String[] getCoordinateInfoItems() {
        return new String[]{
                "%gtaddresslat\n" + getString(R.string.gtaddresslat_title),
                "%gtaddresslon\n" + getString(R.string.gtaddresslon_title)
        };
    }
    public FireGeocoding() {
        super(GeocodingRequest.class);
    }

    @Override
    protected String getBlurb() {
        // In position 0 the blurb shows the coordinates, for example "<label>: 45.1 9.2";
        // otherwise it shows the address text.
        if (modeSpinner.getSelectedItemPosition() == 0) {
            return getString(R.string.address_lookup) + ": " +
                    latitudeField.getText().toString() +
                    " " +
                    longitudeField.getText().toString();
        } else {
            return getString(R.string.coord_lookup) + ": " +
                    addressField.getText().toString();
        }
    }

    @Override
    protected Bundle buildExtras() {
        // Only the current mode's fields are sent; text left in the hidden layout's fields is
        // ignored.
        if (modeSpinner.getSelectedItemPosition() == 0) {
            return GeocodingRequest.createCoordGeocodingBundle(
                    this,
                    latitudeField.getText().toString(),
                    longitudeField.getText().toString());
        } else {
            return GeocodingRequest.createAddressGeocodingBundle(
                    this,
                    addressField.getText().toString());
        }
    }

    @Override
    protected List<String> getFieldNames() {

        /*
        * Return a different set of (preset) info items depending on
        * the currently selected mode.
        */
        if (modeSpinner.getSelectedItemPosition() == 0) {
            // Arrays.asList gives a fixed-size list backed by the new array, so callers cannot add
            // or remove entries.
            return Arrays.asList(getAddressInfoItems());
        } else {
            return Arrays.asList(getCoordinateInfoItems());
        }

    }

    @Override
    protected List<String> getExtraKeys() {

        ArrayList<String> keys = new ArrayList<>();

        // These keys match the extras initViews reads back for each mode; the mode flag itself is
        // not listed.
        if (modeSpinner.getSelectedItemPosition() == 0) {
            keys.add("com.example.symefen.extra.GEOCODING_LAT");
            keys.add("com.example.symefen.extra.GEOCODING_LON");
        } else {
            keys.add("com.example.symefen.extra.GEOCODING_ADDRESS");
        }
        return keys;
    }

    @Override
    protected void initViews(Bundle savedInstanceState, Bundle extras) {
        setContentView(R.layout.activity_geocoding);

        // input fields
        latitudeField = findViewById(R.id.editTextLatitude);
        longitudeField = findViewById(R.id.editTextLongitude);
        addressField = findViewById(R.id.editTextAddress);
        modeSpinner = findViewById(R.id.spinner);
        addressLayout = findViewById(R.id.addressLayout);
        coordinatesLayout = findViewById(R.id.coordinatesLayout);

        // Registered here so later spinner changes switch the visible input layout.
        modeSpinner.setOnItemSelectedListener(this);

        /*
        * Action buttons for variables
        */
        ImageButton inputAction = findViewById(R.id.imageButtonLatitudeVar);
        setupVariableButton(inputAction, latitudeField);
        inputAction.setOnClickListener(this);

        inputAction = findViewById(R.id.imageButtonLongitudeVar);
        setupVariableButton(inputAction, longitudeField);
        inputAction.setOnClickListener(this);

        inputAction = findViewById(R.id.imageButtonAddressVar);
        setupVariableButton(inputAction, addressField);
        inputAction.setOnClickListener(this);

        if (savedInstanceState == null && isBundleValid(extras)) {
            // getBoolean returns false for a missing key, so a bundle without the flag restores
            // mode 1, the address input.
            if (extras.getBoolean("com.example.symefen.extra.GEOCODING_ADDRESS_LOOKUP")) {
                modeSpinner.setSelection(0);
                latitudeField.setText(extras.getString("com.example.symefen.extra.GEOCODING_LAT"));
                longitudeField.setText(extras.getString("com.example.symefen.extra.GEOCODING_LON"));
            } else {
                modeSpinner.setSelection(1);
                addressField.setText(extras.getString("com.example.symefen.extra.GEOCODING_ADDRESS"));
                // Visibility is also set directly here, so the address layout shows along with the
                // restored text.
                coordinatesLayout.setVisibility(View.GONE);
                addressLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // position 1 shows the address input, any other the coordinate inputs
        if (pos == 1) {
            coordinatesLayout.setVisibility(View.GONE);
            addressLayout.setVisibility(View.VISIBLE);
        } else {
            addressLayout.setVisibility(View.GONE);
            coordinatesLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean validateInput() {
        // Mode 0 needs both coordinates non-empty and each a float or variable reference; mode 1
        // only needs a non-empty address, with no format check.
        if (modeSpinner.getSelectedItemPosition() == 0) {
            if (latitudeField.getText().toString().isEmpty() ||
                    longitudeField.getText().toString().isEmpty()) {
                Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                return false;
            }

            String latA = latitudeField.getText().toString();
            String lonA = longitudeField.getText().toString();

            try {
                Float.parseFloat(latA);
            } catch (NumberFormatException e) {
                // Same variable-reference pattern as in FireDistance: "%lat" or "%lat(3)" passes,
                // "%a" fails.
                if (!latA.matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
                    Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

            try {
                Float.parseFloat(lonA);
            } catch (NumberFormatException e) {
                if (!lonA.matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
                    Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

        } else if (addressField.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected int getTimeoutMillis() {
        // 10000 ms, that is 10 seconds.
        return 10000;
    }

    @Override
    public void onClick(View v) {
        // The button id goes to showVariableSelection, which works with the pairing made in
        // setupVariableButton.
        showVariableSelection(v.getId());
    }
}
