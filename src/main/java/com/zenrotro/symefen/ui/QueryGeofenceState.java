/*
 * Screen for setting up a geofence state query from a single area field, filled by typing, by the
 * area picker dialog or by the variable button. initViews restores the area from extras on a fresh
 * start, validateInput rejects an empty field, and buildExtras and getBlurb both read that same
 * text.
 */
package com.zenrotro.symefen.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zenrotro.symefen.R;

import app.ui.AreaPickerFragment;
import symefen.request.GeofenceStateQuery;
import plugin.GeoTaskActivity;

import java.util.ArrayList;
import java.util.List;

public class QueryGeofenceState extends GeoTaskActivity implements View.OnClickListener, AreaPickerFragment.AreaSelectionListener {

    private EditText areaText;

    public QueryGeofenceState() {
        super(GeofenceStateQuery.class);
    }

    @Override
    protected String getBlurb() {
        return getString(R.string.blurb_mon_geo_state, areaText.getText().toString());
    }

    @Override
    protected List<String> getFieldNames() {
        ArrayList<String> ret = new ArrayList<String>();
        // Only one variable is offered: gtareas, with its title and an empty description.
        ret.add("%gtareas()\n" + getString(R.string.gtareas_title) + "\n");

        return ret;
    }

    @Override
    protected void initViews(Bundle savedInstanceState, Bundle extras) {
        setContentView(R.layout.activity_query_geofence_state);

        areaText = findViewById(R.id.editTextAreas);

        ImageButton imageButtonAreas = findViewById(R.id.imageButtonArea);
        imageButtonAreas.setOnClickListener(this);

        ImageButton imageButtonVar = findViewById(R.id.imageButtonAreaVar);
        setupVariableButton(imageButtonVar, areaText);
        imageButtonVar.setOnClickListener(this);

        // Skips the restore after recreation, where the EditText keeps its own text.
        if (savedInstanceState == null && isBundleValid(extras)) {
            areaText.setText(extras.getString("com.example.symefen.extra.GEOFENCES"));
        }
    }

    @Override
    protected List<String> getExtraKeys() {
        ArrayList<String> extras = new ArrayList<String>();
        extras.add("com.example.symefen.extra.GEOFENCES");
        return extras;
    }

    @Override
    public boolean validateInput() {
        if (areaText.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.no_areas, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        // Any other click, including the variable button, goes to showVariableSelection with the view's
        // id.
        if (v.getId() == R.id.imageButtonArea) {
            AreaPickerFragment dialog = new AreaPickerFragment();
            // The picker runs as a fragment added only by tag; its choice arrives through
            // onAreasChosen.
            getFragmentManager().beginTransaction().add(dialog, AreaPickerFragment.TAG).commit();
        } else
            showVariableSelection(v.getId());
    }

    @Override
    protected Bundle buildExtras() {
        return GeofenceStateQuery.createGeofenceStateBundle(areaText.getText().toString());
    }

    @Override
    public void onAreasChosen(String areas) {
        // Replaces, rather than appends to, whatever the user typed.
        areaText.setText(areas);
    }
}
