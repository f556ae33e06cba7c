/*
 * Hosts a GeoFenceDetailsFragment for adding or modifying a MonitoringArea passed as a parcelable
 * extra, with the intent action choosing the mode. onCreate inflates the layout, wires the save
 * button and, for MODIFY, binds the area to the fragment and makes its name unselectable. Clicking
 * save calls the fragment's saveArea, and the SaveListener callback onSaveResult either finishes
 * with RESULT_OK or shows a toast and keeps the screen open. Back and Up both open the discard
 * dialog instead of closing directly.
 */
package com.zenrotro.symefen.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zenrotro.symefen.R;
import com.zenrotro.symefen.core.AreaDbHelper;
import com.zenrotro.symefen.core.MonitoringArea;
import com.zenrotro.symefen.ui.fragments.GeoFenceDetailsFragment;

import app.ui.HelpDialogFragment;

public class DetailsActivity extends Activity
		implements View.OnClickListener, GeoFenceDetailsFragment.SaveListener{

	/**
	 * Looked up in onCreate; it stays null when onCreate finishes early.
	 */
	private GeoFenceDetailsFragment detailsFragment;

	private void setupSaveButton() {

		// The save button comes from the activity_details layout, so setContentView must run
		// first.
		ImageButton saveBtn = findViewById(R.id.fab_save);

        // clip the button to its outline
        saveBtn.setClipToOutline(true);
        // clicks are handled by this activity
        saveBtn.setOnClickListener(this);

	}

	private void showHelpDialog() {

        FragmentManager fm = getFragmentManager();
        // Looking the dialog up by tag means a second help tap while it is showing does not stack
        // another copy.
        Fragment prev = fm.findFragmentByTag("HelpDialogFragment");
        if (prev == null) {
            // Create and show the dialog.
            HelpDialogFragment newFragment = HelpDialogFragment.newInstance(R.string.help_details);
            newFragment.show(fm, "HelpDialogFragment");
        }

    }

	@Override
	public void onSaveResult(AreaDbHelper.GeofenceResult result) {
		// Only SUCCESS closes the screen; every other result leaves it open so the user can
		// correct the input.
		if (result == AreaDbHelper.GeofenceResult.SUCCESS) {
			setResult(RESULT_OK);
			finish();
		}
		else {
			switch (result) {
				// A duplicated name shows name_exist; a full area list shows max_number_areas.
				case DUPLICATED_NAME:
					Toast.makeText(this, R.string.name_exist, Toast.LENGTH_SHORT).show();
					break;
				case MAX_NUMBER_OF_GEOFENCE:
					Toast.makeText(this, R.string.max_number_areas, Toast.LENGTH_SHORT).show();
					break;
				// Any other non-success result shows the generic internal_error toast.
				default:
					Toast.makeText(this, R.string.internal_error, Toast.LENGTH_SHORT).show();
					break;
			}
		}

	}

	@Override
	public void onClick(View v) {

        // Info in the intent not found
        MonitoringArea area = getIntent().getParcelableExtra("com.zenrotro.symefen.extra.MON_AREA");
        // The area extra is needed for both ADD and MODIFY; without it the click only shows an
        // error.
        if (area == null) {
            Toast.makeText(this, R.string.internal_error, Toast.LENGTH_SHORT).show();
            return;
        }

		// The boolean passed to saveArea is true for ADD and false for MODIFY; any other action
		// makes the click do nothing.
		if (getIntent().getAction().equals("com.zenrotro.symefen.action.ADD"))
			detailsFragment.saveArea(area, true);
		else if (getIntent().getAction().equals("com.zenrotro.symefen.action.MODIFY"))
			detailsFragment.saveArea(area, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);

		setupSaveButton();

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

		// Finishes before the fragment lookup when there is no intent or the tablet_landscape
		// resource is true.
		if (getIntent() == null || getResources().getBoolean(R.bool.tablet_landscape)) {
			finish();
			return;
		}

		// The fragment is declared in the layout under the id details, so it exists once
		// setContentView has run.
		detailsFragment = (GeoFenceDetailsFragment)
				getFragmentManager().findFragmentById(R.id.details);

		// Only MODIFY prefills the fragment; ADD leaves it unbound.
		if (getIntent().getAction().equals("com.zenrotro.symefen.action.MODIFY")) {
			MonitoringArea area = getIntent().getParcelableExtra("com.zenrotro.symefen.extra.MON_AREA");
			detailsFragment.bindArea(area);
			detailsFragment.setNameSelectable(false);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.help, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through the same discard dialog as Back.
                GeoFenceMapActivity.showDiscardDialog(getFragmentManager());
                return true;
            case R.id.help:
                showHelpDialog();
                return true;
            default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so Back does not finish the activity by itself.
		GeoFenceMapActivity.showDiscardDialog(getFragmentManager());
	}
}
