/*
 * Configures a distance request between points A and B, each given as latitude and longitude text
 * fields. initViews inflates the layout and wires four variable buttons to their fields. On a
 * fresh start with a bundle the base accepts, it refills the fields from extras under the same
 * four keys getExtraKeys reports. validateInput accepts each value that parses as a float or
 * matches a variable-reference pattern. buildExtras and getBlurb then read the same four texts
 * into the request bundle and a one-line summary.
 */
package com.zenrotro.symefen.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zenrotro.symefen.R;

import symefen.request.DistanceRequest;
import plugin.GeoTaskActivity;

import java.util.ArrayList;
import java.util.List;

public class FireDistance extends GeoTaskActivity implements View.OnClickListener {


    /**
     * Assigned in initViews; getBlurb, buildExtras and validateInput read them, so they rely on
     * initViews having run.
     */
    private EditText latitudeA;
    private EditText longitudeA;
    private EditText latitudeB;
    private EditText longitudeB;

    public FireDistance() {
        super(DistanceRequest.class);
    }

    @Override
    protected String getBlurb() {
        // The summary has the form label, ": ", A as "lat lon", ";", then B as "lat lon", for
        // example "<label>: 45.1 9.2;46.0 10.0".
        return getString(R.string.activity_distance) + ": " +
                latitudeA.getText().toString() + " " + longitudeA.getText().toString() +
                ";" + latitudeB.getText().toString() + " " + longitudeB.getText().toString();
    }

    @Override
    protected int getTimeoutMillis() {
        return 10000;
    }

    @Override
    protected Bundle buildExtras() {
        // The raw texts are passed, so a variable reference such as "%lat" reaches the bundle
        // unparsed.
        return DistanceRequest.createDistanceBundle(
                this,
                latitudeA.getText().toString(),
                longitudeA.getText().toString(),
                latitudeB.getText().toString(),
                longitudeB.getText().toString());
    }

    @Override
    protected List<String> getFieldNames() {
        ArrayList<String> list = new ArrayList<>();
        // A single output, %gtdistance, with its title and a trailing newline but no description
        // text.
        list.add("%gtdistance\n" + getString(R.string.gtdistance_title) + "\n");
        return list;
    }

    @Override
    protected List<String> getExtraKeys() {
        // These keys name the extras that initViews reads back.
        ArrayList<String> keys = new ArrayList<>();
        // Order is A latitude, A longitude, B latitude, B longitude, matching the reads at the end
        // of initViews.
        keys.add("com.example.symefen.extra.DISTANCE_A_LAT");
        keys.add("com.example.symefen.extra.DISTANCE_A_LON");
        keys.add("com.example.symefen.extra.DISTANCE_B_LAT");
        keys.add("com.example.symefen.extra.DISTANCE_B_LON");
        return keys;
    }

    @Override
    protected void initViews(Bundle savedInstanceState, Bundle extras) {

        // The layout must be set before any findViewById below.
        setContentView(R.layout.fire_distance);

        // input fields
        latitudeA = findViewById(R.id.editTextLatitudeA);
        longitudeA = findViewById(R.id.editTextLongitudeA);
        latitudeB = findViewById(R.id.editTextLatitudeB);
        longitudeB = findViewById(R.id.editTextLongitudeB);

        /*
        * Action buttons for variables
        */
        ImageButton inputAction = findViewById(R.id.imageButtonLatitudeVar);
        // Each button is paired with its field, and its clicks go to onClick.
        setupVariableButton(inputAction, latitudeA);
        inputAction.setOnClickListener(this);

        inputAction = findViewById(R.id.imageButtonLongitudeVar);
        setupVariableButton(inputAction, longitudeA);
        inputAction.setOnClickListener(this);

        inputAction = findViewById(R.id.imageButtonLatitudeBVar);
        setupVariableButton(inputAction, latitudeB);
        inputAction.setOnClickListener(this);

        inputAction = findViewById(R.id.imageButtonLongitudeBVar);
        setupVariableButton(inputAction, longitudeB);
        inputAction.setOnClickListener(this);

        // Prefill only on first creation; on recreation the EditTexts keep their own restored text
        // instead of the extras.
        if (savedInstanceState == null && isBundleValid(extras)) {

            latitudeA.setText(extras.getString("com.example.symefen.extra.DISTANCE_A_LAT"));
            longitudeA.setText(extras.getString("com.example.symefen.extra.DISTANCE_A_LON"));
            latitudeB.setText(extras.getString("com.example.symefen.extra.DISTANCE_B_LAT"));
            longitudeB.setText(extras.getString("com.example.symefen.extra.DISTANCE_B_LON"));

        }
    }

    @Override
    public void onClick(View v) {
        // The clicked button's id is what showVariableSelection receives; the pairing with a field
        // was registered in initViews.
        showVariableSelection(v.getId());
    }

    @Override
    public boolean validateInput() {


        // An empty value is rejected, either here or further down, because "" neither parses as a
        // float nor matches the pattern, which needs a leading %.
        if (latitudeA.getText().toString().isEmpty() ||
                longitudeA.getText().toString().isEmpty() ||
                latitudeB.getText().toString().isEmpty() ||
                latitudeB.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }

        String latA = latitudeA.getText().toString();
        String lonA = longitudeA.getText().toString();

        try {
            // The parsed value is discarded; only whether parsing throws matters, so "45.5" passes
            // straight through.
            Float.parseFloat(latA);
        } catch (NumberFormatException e) {
            // Accepts "%" plus a name of at least two word characters that neither starts nor ends
            // with "_", optionally followed by "(digits)" or "(%name)". So "%loc", "%loc(2)" and
            // "%loc(%idx)" pass, while "%a" and "%_x" fail.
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

        // The two locals are reused for point B's values.
        latA = latitudeB.getText().toString();
        lonA = longitudeB.getText().toString();

        try {
            Float.parseFloat(latA);
        } catch (NumberFormatException e) {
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

        // Reached only when all four values are numbers or variable references.
        return true;
    }
}
