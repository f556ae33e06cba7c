/*
 * Lists the stored monitoring areas and lets the user add, open, delete, import and export them. A
 * loader fills the inner adapter asynchronously. Taps on the add button and on rows first go
 * through the permission checker, and when it has to ask, onRequestPermissionsResult finishes the
 * same navigation by request code. A long press starts a contextual action mode in which taps
 * collect a selection in two parallel lists, which the adapter draws highlighted. The delete item
 * hands a copy of the selection to a headless save fragment and disables the list until
 * onSaveComplete, while import and export pass document-picker results to headless fragments.
 */
package com.zenrotro.symefen.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;

import com.zenrotro.symefen.R;
import com.zenrotro.symefen.core.MonitoringArea;

import androidx.core.content.ContextCompat;

import app.ui.AreaSaveFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import list.AreaLoader;
import list.FabScrollListener;

import permissions.PermissionCallback;
import permissions.PermissionChecker;

import transfer.ExportFragment;
import transfer.ImportFragment;

public class GeoFenceList extends ListActivity implements LoaderManager.LoaderCallbacks<List<MonitoringArea>>,
        View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AreaSaveFragment.SaveListener, PermissionCallback  {

    /**
     * Filled only by onLoadFinished, which replaces its whole content on each load.
     */
    private MonitoringAreaAdapter areaAdapter;
    /**
     * Selected areas, sent to the save fragment; kept together with selectedPositions, which the
     * adapter reads to highlight rows. Both are non-null after onCreate.
     */
    private ArrayList<MonitoringArea> selectedAreas;
    private ArrayList<Integer> selectedPositions;

    /**
     * Non-null exactly while the contextual mode is active; onItemClick uses it to choose between
     * opening a row and selecting it.
     */
    private ActionMode actionMode;
    /** The row tapped while its permission request is answered (request code 2). */
    private MonitoringArea tappedArea;

    /**
     * Hides and shows the add button while scrolling and while the action mode is active.
     */
    private FabScrollListener fabHelper;

    /**
     * Created when the field is initialised, with this activity, and handed out through
     * getPermissionChecker.
     */
    private PermissionChecker permissionHelper = new PermissionChecker(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo_fence_list);
        // With simple_list_item_1 and no text view id, the default ArrayAdapter view shows each
        // area's toString in a single text row.
        areaAdapter = new MonitoringAreaAdapter(this, android.R.layout.simple_list_item_1);
        setListAdapter(areaAdapter);

        // Must run before the restore below, because startActionMode calls onCreateActionMode,
        // which uses fabHelper.
        setUpFab();

        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);

        // Loader id 0; on recreation this reconnects to the existing loader instead of loading
        // again.
        getLoaderManager().initLoader(0, null, this);

        if (savedInstanceState != null) {
            // Restored so that a permission answer arriving after recreation still opens the row
            // that was tapped.
            tappedArea = savedInstanceState.getParcelable("tapped_area");
            if(savedInstanceState.getBoolean("action_mode")) {
                actionMode = startActionMode(actionModeCallback);
                selectedAreas = savedInstanceState.getParcelableArrayList("selected_names");
                selectedPositions = savedInstanceState.getIntegerArrayList("selected_positions");
            } else {
                // Outside action mode the selection is not saved, so it starts empty.
                selectedPositions = new ArrayList<>();
                selectedAreas = new ArrayList<>();
            }
        } else {
            selectedPositions = new ArrayList<>();
            selectedAreas = new ArrayList<>();
        }
    }

    private void setUpFab() {

        ImageButton fab = findViewById(R.id.fab_add_geofence);
        // Clips the button to its background outline, giving it that shape.
        fab.setClipToOutline(true);

        fabHelper = new FabScrollListener(fab, this);
        // The helper becomes the list's scroll listener, so it can move the add button as the list
        // scrolls.
        getListView().setOnScrollListener(fabHelper);
        fab.setOnClickListener(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.import_export_menu, menu);
        return true;
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.delete_geofence, menu);
            fabHelper.hide();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.delete_geofence) {
                // Blocks taps while the save fragment works; onSaveComplete enables the list
                // again.
                getListView().setEnabled(false);
                // A copy is passed because mode.finish() runs onDestroyActionMode, which clears
                // selectedAreas.
                getFragmentManager().beginTransaction().add(
                        AreaSaveFragment.newInstance(new ArrayList<>(selectedAreas)), AreaSaveFragment.TAG)
                        .commit();
                mode.finish();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resetting to null returns row taps to opening areas, and the redraw drops the
            // highlights.
            actionMode = null;
            selectedAreas.clear();
            selectedPositions.clear();
            areaAdapter.notifyDataSetChanged();
            fabHelper.show();
        }
    };

    @Override
    public void onSaveComplete() {
        getListView().setEnabled(true);
        // Removing the headless fragment by tag lets a later delete add a new one under the same
        // tag.
        AreaSaveFragment frag = (AreaSaveFragment) getFragmentManager()
                .findFragmentByTag(AreaSaveFragment.TAG);
        if (frag != null) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(frag);
            fragmentTransaction.commit();
        }

    }


    @Override
    @SuppressLint("InlinedApi")
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.export_data:
                // Export uses activity-result code 1 and import code 2. These are separate from
                // the permission request codes 1 and 2 handled in onRequestPermissionsResult.
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TITLE, ExportFragment.buildFileName(GeoFenceList.this));

                // If no activity handles the intent, startActivityForResult throws; the menu item
                // is then reported as not handled.
                try {
                    startActivityForResult(intent, 1);
                    return true;
                } catch (Exception e) {
                    return false;
                }


            case R.id.import_data:
                Intent importIntent = new Intent(Intent.ACTION_GET_CONTENT);
                importIntent.addCategory(Intent.CATEGORY_OPENABLE);
                importIntent.setType("text/plain");

                try {
                    startActivityForResult(importIntent, 2);
                    return true;
                } catch (Exception e) {
                    return false;
                }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or a null result intent is ignored. Otherwise the chosen URI goes to a
        // headless fragment added under its tag.
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {

                if (data != null) {
                    Fragment f = ImportFragment.newInstance(data.getData(), true);
                    getFragmentManager().beginTransaction().add(f, ImportFragment.TAG).commit();
                }
            }
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {

                if (data != null) {
                    Fragment f = ExportFragment.newInstance(data.getData());
                    getFragmentManager().beginTransaction().add(f, ExportFragment.TAG).commit();
                }
            }
        }
    }


    @Override
    public Loader<List<MonitoringArea>> onCreateLoader(int id, Bundle args) {
        return new AreaLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<MonitoringArea>> listLoader, List<MonitoringArea> monitoringAreas) {
        // Clearing first keeps rows from the previous load from piling up; addAll notifies the
        // list.
        areaAdapter.clear();
        areaAdapter.addAll(monitoringAreas);

    }

    @Override
    public void onLoaderReset(Loader<List<MonitoringArea>> listLoader) {
        // Drops the adapter's references to data from the reset loader.
        areaAdapter.clear();
    }

    @Override
    public void onClick(View view) {
        // Maps each needed permission to the string resource explaining it. Write storage is only
        // requested below API 33.
        HashMap<String, Integer> hashMap = new HashMap<>();

        hashMap.put(Manifest.permission.ACCESS_FINE_LOCATION, R.string.access_fine_location_reason);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            hashMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.write_external_storage);
        }

        // On false, code 1 makes onRequestPermissionsResult start the add screen once the user
        // grants the permissions.
        if(!permissionHelper.checkOrRequest(hashMap,1)) {
            return;
        }
       
        Intent geofenceActivityIntent = new Intent(this, GeoFenceMapActivity.class);
        geofenceActivityIntent.setAction("com.zenrotro.symefen.action.ADD");
        startActivity(geofenceActivityIntent);
    }

    @Override
    public PermissionChecker getPermissionChecker() {
        return permissionHelper;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result means the request was interrupted, so nothing is started.
        if (grantResults.length == 0) {
            return;
        }


        boolean granted = true;

        // A single denial cancels the pending navigation. For example, results {GRANTED, DENIED}
        // leave granted false.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                granted = false;
                break;
            }
        }

        if (!granted) {
            return;
        }

        switch (requestCode) {
            case 1: // geofence add button
                Intent geofenceActivityIntent = new Intent(this, GeoFenceMapActivity.class);
                geofenceActivityIntent.setAction("com.zenrotro.symefen.action.ADD");
                startActivity(geofenceActivityIntent);
                break;
            case 2: // area row
                Intent modifyIntent = new Intent(this, GeoFenceMapActivity.class);
                modifyIntent.setAction("com.zenrotro.symefen.action.MODIFY");
                // Uses tappedArea, which onItemClick set before asking and onCreate restores after
                // recreation.
                modifyIntent.putExtra("com.zenrotro.symefen.extra.MON_AREA", tappedArea);
                startActivity(modifyIntent);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (actionMode == null) {
            HashMap<String, Integer> hashMap = new HashMap<>();

            hashMap.put(Manifest.permission.ACCESS_FINE_LOCATION, R.string.access_fine_location_reason);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                hashMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.write_external_storage);
            }

            // A false result means the activity should not go on now; a granted request with code
            // 2 opens tappedArea in onRequestPermissionsResult.
            tappedArea = areaAdapter.getItem(position);
            if(!permissionHelper.checkOrRequest(hashMap,2)) {
                return;
            }

            MonitoringArea area = areaAdapter.getItem(position);
            Intent intent = new Intent(GeoFenceList.this, GeoFenceMapActivity.class);
            intent.setAction("com.zenrotro.symefen.action.MODIFY");
            intent.putExtra("com.zenrotro.symefen.extra.MON_AREA", area);
            startActivity(intent);
        } else {
            // The contains checks keep both lists free of duplicates, and tapping again never
            // deselects. For example, tapping row 3 twice leaves selectedPositions as [3].
            if (!selectedAreas.contains(areaAdapter.getItem(position))) {
                selectedAreas.add(areaAdapter.getItem(position));
            }

            if (!selectedPositions.contains(position)) {
                selectedPositions.add(position);
            }

            areaAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        if(actionMode == null) {
            // Only starts the mode when none is active. Returning true consumes the long press.
            actionMode = startActionMode(actionModeCallback);

            selectedAreas.add(areaAdapter.getItem(position));
            selectedPositions.add(position);
            areaAdapter.notifyDataSetChanged();
            return true;
        }
        // During action mode a long press is not handled here.
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selection lists are written only while the mode is active, matching what onCreate
        // reads back.
        outState.putBoolean("action_mode", actionMode != null);
        outState.putParcelable("tapped_area", tappedArea);
        if (actionMode != null) {
            outState.putParcelableArrayList("selected_names", selectedAreas);
            outState.putIntegerArrayList("selected_positions", selectedPositions);
        }
    }

    private class MonitoringAreaAdapter extends ArrayAdapter<MonitoringArea> {

        public MonitoringAreaAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            // The null check covers a redraw before onCreate has assigned the lists.
            if (selectedPositions != null && selectedPositions.contains(position)) {
                v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.accent));
            } else {
                // The transparent background is needed because a recycled convertView may still
                // carry the accent colour of another row.
                v.setBackgroundColor(Color.TRANSPARENT);
            }
            return v;
        }
    }
}
