/*
 * Asks for the status of one monitor: the spinner offers a geofence entry (value 0) and a location
 * entry (value 1). The selected item's label becomes the blurb, and its value goes into the
 * bundle. On a fresh start with a valid start bundle, the entry matching the stored MONITOR_TYPE
 * is selected. Input always validates, and the timeout is 15 seconds.
 */
package com.zenrotro.symefen.ui;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zenrotro.symefen.R;

import symefen.request.MonitorStatusRequest;

import plugin.GeoTaskActivity;
import base.MonitorTypeItem;

import java.util.ArrayList;
import java.util.List;

public class FireQueryStatusActivity extends GeoTaskActivity {
	private Spinner monitorSpinner;
	@Override
	protected List<String> getFieldNames() {
		List<String> result = new ArrayList<String>();
		// The trailing newline leaves the third line, the description, empty.
		result.add("%gtstatus\n" + getString(R.string.gtstatus_title) + "\n");
		return result;
	}

	@Override
	protected void initViews(Bundle bundle, Bundle startBundle) {
		this.setContentView(R.layout.activity_fire_query_monitor_status);
		monitorSpinner = findViewById(R.id.spinnerMonitorType);
		
		MonitorTypeItem[] items = {
			new MonitorTypeItem(getString(R.string.geofence_monitor_status),0),
			new MonitorTypeItem(getString(R.string.location_monitor_status),1)
		};
		ArrayAdapter<MonitorTypeItem> adapter = new ArrayAdapter<MonitorTypeItem>(this, android.R.layout.simple_spinner_item,items);
		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		monitorSpinner.setAdapter(adapter);
		if(bundle == null && isBundleValid(startBundle)) {
			int intentType = startBundle.getInt("com.example.symefen.extra.MONITOR_TYPE");
			// The stored int is a monitor value, not a list position, so findPosition translates
			// it before setSelection.
			monitorSpinner.setSelection(MonitorTypeItem.findPosition(adapter, intentType));
		}
	}

	public FireQueryStatusActivity() {
		super(MonitorStatusRequest.class);
	}

	@Override
	protected String getBlurb() {
		// getBlurb and buildExtras both read the selected item, so the label and the sent value
		// come from the same entry.
		MonitorTypeItem item = (MonitorTypeItem) monitorSpinner.getSelectedItem();
		return item.getLabel();

	}

	@Override
	protected Bundle buildExtras() {
		MonitorTypeItem item = (MonitorTypeItem) monitorSpinner.getSelectedItem();
		return MonitorStatusRequest.createMonitorStatusBundle(item.getValue());
	}

	@Override
	protected int getTimeoutMillis() {
		return 15000;
	}

	@Override
	public boolean validateInput() {
		return true;
	}

}
