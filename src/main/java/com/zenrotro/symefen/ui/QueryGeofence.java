/*
 * Screen where the user picks geofence events from a multi-choice list and enters area names for
 * the GeofenceEventQuery request class given to the base constructor. initViews builds the list
 * and, on a fresh start, restores a saved configuration from extras. validateInput requires both
 * areas and at least one event. buildExtras and getBlurb both read the checked list positions and
 * the area text, producing the request bundle and a short summary. The area picker dialog reports
 * back through onAreasChosen, which replaces the area text.
 */
package com.zenrotro.symefen.ui;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.zenrotro.symefen.R;

import app.ui.AreaPickerFragment;
import app.ui.HelpDialogFragment;
import events.GeofenceEvent;
import symefen.request.GeofenceEventQuery;
import plugin.GeoTaskActivity;

import java.util.ArrayList;
import java.util.List;

public class QueryGeofence extends GeoTaskActivity implements View.OnClickListener, AreaPickerFragment.AreaSelectionListener {

    private ListView eventList;
    private EditText areaText;
    private String[] eventNames;

    public QueryGeofence() {
        super(GeofenceEventQuery.class);
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.help) {
            // Checks the tag first so repeated taps on help do not stack several dialogs.
            if (getFragmentManager().findFragmentByTag("HelpDialogFragment") == null) {
                HelpDialogFragment help = HelpDialogFragment.newInstance(R.string.help_query);
                help.show(getFragmentManager(), "HelpDialogFragment");
            }
            return true;
        }
        // Any item other than help is left to the base class.
        return super.handleMenuItem(item);
    }

    @Override
    protected void addMenuItems(Menu menu) {
        getMenuInflater().inflate(R.menu.help_plugin, menu);
    }

    @Override
    protected String getBlurb() {
        String ret = "";
        // The sparse array can hold rows whose value is false, so each entry is tested with
        // valueAt, and keyAt gives the row index into eventNames.
        SparseBooleanArray positions = eventList.getCheckedItemPositions();
        for (int i = 0; i < positions.size(); i++) {
            if (positions.valueAt(i))
                ret += eventNames[positions.keyAt(i)] + ",";
        }
        // Turns the trailing comma into a space before the areas; for example, checked names A and
        // B with areas home give "A,B home". With no event checked, only the area text remains.
        if (ret.length() > 0 && ret.charAt(ret.length() - 1) == ',')
            ret = ret.substring(0, ret.length() - 1) + " ";

        return ret + areaText.getText().toString();
    }

    @Override
    protected Bundle buildExtras() {
        ArrayList<String> events = new ArrayList<String>();
        SparseBooleanArray positions = eventList.getCheckedItemPositions();
        for (int i = 0; i < positions.size(); i++) {
            // Each checked row index is mapped to a GeofenceEvent and stored as its numeric code
            // in string form, the same form initViews parses back.
            if (positions.valueAt(i))
                events.add(Integer.toString(GeofenceEvent.fromPosition(positions.keyAt(i)).getCode()));
        }
        return GeofenceEventQuery.createGeofenceEventBundle(areaText.getText().toString(), events);
    }

    @Override
    protected List<String> getFieldNames() {
        ArrayList<String> ret = new ArrayList<String>();
        // Each entry is the variable name, its title and an empty description, separated by
        // newlines.
        ret.add("%gtareas()\n" + getString(R.string.gtareas_title) + "\n");
        ret.add("%gtevent\n" + getString(R.string.gtevent_title) + "\n");

        return ret;
    }

    @Override
    protected void initViews(Bundle savedInstanceState, Bundle extras) {
        setContentView(R.layout.activity_query_geofence_event);

        eventList = findViewById(R.id.listViewEvents);
        areaText = findViewById(R.id.editTextAreas);

        ImageButton imageButtonAreas = findViewById(R.id.imageButtonArea);
        imageButtonAreas.setOnClickListener(this);

        ImageButton imageButtonVar = findViewById(R.id.imageButtonAreaVar);
        setupVariableButton(imageButtonVar, areaText);
        imageButtonVar.setOnClickListener(this);

        eventNames = getResources().getStringArray(R.array.events);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_multiple_choice,
                eventNames
        );
        // Multiple choice mode is needed for getCheckedItemPositions to report the selected rows.
        eventList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        eventList.setAdapter(adapter);

        // Restores from extras only on a fresh start; after recreation the views keep their own
        // state.
        if (savedInstanceState == null && isBundleValid(extras)) {
            ArrayList<String> events = extras.getStringArrayList("com.example.symefen.extra.CONDITIONS");
            if (events != null) {
                for (String event : events) {
                    try {
                        // Codes are parsed back into events and checked by ordinal, which relies
                        // on list rows following the enum order used by fromPosition in
                        // buildExtras; an entry that is not a number is skipped.
                        int id = Integer.parseInt(event);
                        GeofenceEvent e = GeofenceEvent.fromCode(id);
                        eventList.setItemChecked(e.ordinal(), true);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            String areas = extras.getString("com.example.symefen.extra.GEOFENCES");
            areaText.setText(areas);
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
        // Areas are checked before events, so only the first missing input is reported.
        if (areaText.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.no_areas, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (eventList.getCheckedItemCount() == 0) {
            Toast.makeText(this, R.string.no_events, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imageButtonArea) {
            AreaPickerFragment dialog = new AreaPickerFragment();
            // The picker is added by tag with no container, and the chosen areas come back through
            // onAreasChosen.
            getFragmentManager().beginTransaction().add(dialog, AreaPickerFragment.TAG).commit();
        } else
            showVariableSelection(v.getId());
    }

    @Override
    public void onAreasChosen(String areas) {
        areaText.setText(areas);
    }
}
