/*
 * Lets the user place a circular geofence on a map and save it. onCreate loads the area from the
 * saved state or from the MON_AREA intent extra and prepares circleOptions, which onMapReady draws
 * once the asynchronously loaded map arrives; map taps and geocoded place lookups redraw the
 * circle at a new point. The seek bar sets the radius as an offset above a base value (radius)
 * that the range menu chooses, and onProgressChanged writes each change into area. The floating
 * button either hands area to DetailsActivity or saves it through the details fragment, whose
 * outcome comes back in onSaveResult.
 */
package com.zenrotro.symefen.ui;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import app.ui.ExitDialogFragment;
import app.ui.HelpDialogFragment;
import app.ui.PlacePickerDialogFragment;

import com.zenrotro.symefen.R;
import com.zenrotro.symefen.core.AreaDbHelper.GeofenceResult;
import com.zenrotro.symefen.core.MonitoringArea;
import com.zenrotro.symefen.core.ParcelableLatLng;
import com.zenrotro.symefen.ui.fragments.GeoFenceDetailsFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import permissions.PermissionChecker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import viewmodel.ViewModelLocator;

public class GeoFenceMapActivity extends Activity implements OnMapReadyCallback, GoogleMap.OnMapClickListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener,
        GeoFenceDetailsFragment.SaveListener, ViewTreeObserver.OnGlobalLayoutListener, PopupMenu.OnMenuItemClickListener, LifecycleOwner, PlacePickerDialogFragment.PlaceListener {
    /**
     * Uses the theme-aware Context.getColor from API 23 and falls back to the deprecated
     * Resources.getColor on older releases; both read the same color resource.
     */
    private int getColorCompat(int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getColor(resId);
        }
        //noinspection deprecation
        return getResources().getColor(resId);
    }

    /**
     * The two failure statuses show a toast and stop. Any other result moves the camera to zoom 15
     * and reuses onMapClick to drop a marker and circle at the current base radius. This runs
     * under the lock shared with onMapReady, so a result that arrives before the map exists is
     * dropped rather than drawn.
     */
    private void onPlaceResult(GeocodeViewModel.GeocodeResult result) {
        if (result.status == GeocodeViewModel.GeocodeStatus.SERVICE_NOT_AVAIL) {
            Toast.makeText(this, R.string.place_picker_not_available, Toast.LENGTH_SHORT).show();
            return;
        } else if (result.status == GeocodeViewModel.GeocodeStatus.ADDRESS_NOT_FOUND) {
            Toast.makeText(this, R.string.place_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        synchronized (this) {
            if (map != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(result.latLng, 15F));
                //Add a circle with default properties
                onMapClick(result.latLng);
            }
        }
    }


    /**
     * Called by the place picker dialog, which ignores empty or null input. The lookup result is
     * observed with this activity as lifecycle owner, so delivery follows the events fed into
     * lifecycleRegistry.
     */
    @Override
    public void onPlaceEntered(String placeName) {
        if (!TextUtils.isEmpty(placeName)) {
            placesModel.lookupAddress(placeName).observe(this, this::onPlaceResult);
        }
    }

    /**
     * Seek bar bases and ceilings in metres: range mode 0 spans 100–2000, mode 1 spans 2000–10000
     * and mode 2 spans 10000–100000. The bar's max is the ceiling minus the base.
     */
    private static final int DEFAULT_START_RANGE = 100;
    private static final int DEFAULT_MIDDLE_RANGE = 2000;
    private static final int DEFAULT_LARGE_RANGE = 10000;
    private static final int DEFAULT_HUGE_RANGE = 100000;


    private GoogleMap map;
    /**
     * Stays null until a circle is drawn; onClick and onProgressChanged treat null as no area
     * chosen yet.
     */
    private Circle areaCircle;
    private SeekBar seekBar;
    /**
     * Area being edited; its center and radius are copied from the circle, and it is what gets
     * saved, forwarded or put into the instance state.
     */
    private MonitoringArea area;
    /**
     * Circle to draw once the map is ready, built in onCreate from an existing area; stays null
     * for a new area.
     */
    private CircleOptions circleOptions;
    /**
     * Base radius of the current range mode; the seek bar maps progress p to a circle radius of p
     * plus this value.
     */
    private int radius = DEFAULT_START_RANGE;

    /**
     * Camera target applied in onMapReady; set only for an area passed in the intent.
     */
    private LatLng mapCenter;
    /**
     * Seek bar height recorded by onGlobalLayout before the map exists, applied later as top map
     * padding in onMapReady.
     */
    private int mapPadding = 0;
    /**
     * 0 normal, 1 satellite, 2 terrain, 3 hybrid, as set in onMenuItemClick; also used as the item
     * index checked when the popup opens.
     */
    private int mapMode = 0;
    /**
     * Range mode 0, 1 or 2 as laid out by the range constants; also the checked item index in the
     * range popup.
     */
    private int rangeMode = 0;

    private final PermissionChecker permission = new PermissionChecker(this);

    /**
     * Fed by the activity callbacks below so that this activity can act as LifecycleOwner for
     * LiveData observation.
     */
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    /**
     * Null when the layout has no details pane; that case makes onClick launch DetailsActivity and
     * selects the map-only help text.
     */
    private GeoFenceDetailsFragment fragment;

    /**
     * Receives the outcome of fragment.saveArea. Success returns RESULT_OK to the caller and
     * closes; a duplicate name and the area limit each get their own message, and every other
     * result gets a generic error.
     */
    @Override
    public void onSaveResult(GeofenceResult result) {
        if (result == GeofenceResult.SUCCESS) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            switch (result) {
                case DUPLICATED_NAME:
                    Toast.makeText(this, R.string.name_exist, Toast.LENGTH_SHORT).show();
                    break;
                case MAX_NUMBER_OF_GEOFENCE:
                    Toast.makeText(this, R.string.max_number_areas, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * The tag lookup keeps repeated back or up presses from stacking several discard dialogs.
     */
    public static void showDiscardDialog(FragmentManager fm) {
        if (fm.findFragmentByTag("DiscardDialogFragment") == null) {
            ExitDialogFragment exitDialog = ExitDialogFragment.newInstance(R.string.discard_title, R.string.discard_text);
            exitDialog.show(fm, "DiscardDialogFragment");
        }
    }

    /**
     * Anchors the popup on the map-mode action view, else on the area-range one, and does nothing
     * if neither view is found. The reflection reaches PopupMenu's private mPopup helper and calls
     * setForceShowIcon(true) so item icons appear; if the field or method is missing, the
     * exception is swallowed and the menu shows without icons.
     */
    public void showAreaRangeMenu() {
        View overflow = findViewById(R.id.map_mode);
        if (overflow == null) {
            overflow = findViewById(R.id.area_range);
        }
        if (overflow == null) {
            return;
        }
        PopupMenu popupMenu = new PopupMenu(this, overflow);
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    if (menuPopupHelper != null) {
                        Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                        Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                        setForceIcons.invoke(menuPopupHelper, true);
                    }
                    break;
                }
            }
        } catch (Exception ignored) {
        }

        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.inflate(R.menu.area_range_menu);
        // Checks the item at index rangeMode, so the menu's item order must follow range modes 0,
        // 1 and 2.
        popupMenu.getMenu().getItem(rangeMode).setChecked(true);
        popupMenu.show();
    }

    /**
     * Same anchor lookup as the range menu but without forced icons; the item at index mapMode is
     * checked.
     */
    public void showMapModeMenu() {
        View overflow = findViewById(R.id.map_mode);
        if (overflow == null) {
            overflow = findViewById(R.id.area_range);
        }
        if (overflow == null) {
            return;
        }
        PopupMenu popupMenu = new PopupMenu(this, overflow);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.inflate(R.menu.map_mode_menu);
        popupMenu.getMenu().getItem(mapMode).setChecked(true);
        popupMenu.show();
    }

    /**
     * Shows the map-only help text when no details pane is present; the tag check prevents
     * duplicate dialogs.
     */
    private void showHelpDialog() {
        if (getFragmentManager().findFragmentByTag("HelpDialogFragment") == null) {
            HelpDialogFragment dialogFragment = fragment == null
                    ? HelpDialogFragment.newInstance(R.string.help_map_only)
                    : HelpDialogFragment.newInstance(R.string.help_map);
            dialogFragment.show(getFragmentManager(), "HelpDialogFragment");
        }
    }

    /**
     * Geocoder.isPresent is false when the platform has no geocoding backend, so typed place names
     * could not be resolved and the dialog is not offered.
     */
    private void showPlacePicker() {
        if (!Geocoder.isPresent()) {
            Toast.makeText(this, R.string.place_picker_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        //Try the place picker
        if (getFragmentManager().findFragmentByTag("PlaceDialogFragment") == null) {
            PlacePickerDialogFragment dialogFragment = PlacePickerDialogFragment.newInstance();
            dialogFragment.show(getFragmentManager(), "PlaceDialogFragment");
        }
    }

    /**
     * Clipping to the outline keeps the button's contents inside its shaped background; clicks go
     * to onClick.
     */
    private void setupFab() {
        ImageButton fab = findViewById(R.id.fab_add);
        fab.setClipToOutline(true);
        fab.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sent first, so onDestroy can follow it when the editor finishes early below.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        setContentView(R.layout.activity_geo_fence);
        seekBar = findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        // Lets the seek bar's height be read once it is laid out; see onGlobalLayout.
        seekBar.getViewTreeObserver().addOnGlobalLayoutListener(this);
        setupFab();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Without fine location, and before API 33 also external storage write access, the editor
        // closes at once and skips all of the setup below; onResume repeats this check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (!permission.hasPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                finish();
                return;
            }
        } else if (!permission.hasPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION})) {
            finish();
            return;
        }

        fragment = (GeoFenceDetailsFragment) getFragmentManager().findFragmentById(R.id.details);
        // Restore path, using the keys written by onSaveInstanceState. The circle is rebuilt only
        // when the saved area already has a center; the seek bar range is set later in onMapReady.
        if (savedInstanceState != null) {
            mapMode = savedInstanceState.getInt("modes");
            rangeMode = savedInstanceState.getInt("ranges");
            radius = savedInstanceState.getInt("curmin");
            area = savedInstanceState.getParcelable("area");
            if (area != null && area.getCenter() != null) {
                circleOptions = new CircleOptions()
                        .center(area.getCenter().toLatLng())
                        .fillColor(getColorCompat(R.color.accent_light))
                        .strokeColor(getColorCompat(R.color.accent))
                        .strokeWidth(1F)
                        .radius(area.getRadius());
            }
        } else {
            // An existing area passed in the intent picks the range mode by its radius. For 5000
            // m, 5000 > 2000 selects mode 1 with base 2000; 20000 m selects mode 2 with base
            // 10000; anything up to 2000 m keeps mode 0 and base 100.
            area = getIntent().getParcelableExtra("com.zenrotro.symefen.extra.MON_AREA");
            if (area != null) {
                LatLng latLng = area.getCenter().toLatLng();
                circleOptions = new CircleOptions()
                        .center(latLng)
                        .fillColor(getColorCompat(R.color.accent_light))
                        .strokeColor(getColorCompat(R.color.accent))
                        .strokeWidth(1F)
                        .radius(area.getRadius());
                //Range modes
                if (area.getRadius() > DEFAULT_LARGE_RANGE) {
                    rangeMode = 2;
                    radius = DEFAULT_LARGE_RANGE;
                } else if (area.getRadius() > DEFAULT_MIDDLE_RANGE) {
                    rangeMode = 1;
                    radius = DEFAULT_MIDDLE_RANGE;
                }
                mapCenter = latLng;
                // With a details pane, the pane shows this area and its name cannot be changed.
                if (fragment != null) {
                    fragment.bindArea(area);
                    fragment.setNameSelectable(false);
                }
            } else {
                // New area with no circle until the first map tap; the bar covers 100–2000 m and
                // starts at 100 m.
                area = new MonitoringArea();
                seekBar.setMax(DEFAULT_MIDDLE_RANGE - radius);
                seekBar.setProgress(0);
            }
        }
        // The map loads asynchronously, so onMapReady runs after onCreate has returned.
        placesModel = ViewModelLocator.of(this).get(GeocodeViewModel.class);
        ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.map_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    }

    /**
     * Pushes the map's top edge below the seek bar by the bar's measured height. Before the map
     * exists, the height is stored for onMapReady, and the shared lock keeps the two from racing
     * on map. The listener stays registered while the bar is GONE, so it keeps firing until the
     * bar has been shown and then removes itself. Removal on an observer that is no longer alive
     * throws IllegalStateException, which is ignored.
     */
    @Override
    public void onGlobalLayout() {
        ViewTreeObserver observer = seekBar.getViewTreeObserver();
        synchronized (this) {
            if (map != null) {
                if (seekBar.getHeight() > 0) {
                    map.setPadding(0, seekBar.getHeight(), 0, 0);
                }
            } else {
                mapPadding = seekBar.getHeight();
            }
            if (seekBar.getVisibility() == View.GONE) {
                return;
            }
            try {
                observer.removeOnGlobalLayoutListener(this);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * Replaces any earlier marker and circle with new ones at the tapped point, using the base
     * radius alone, and copies center and radius into area. The first tap fades the seek bar in,
     * and the menu is refreshed so the range item can appear.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        map.clear();
        map.addMarker(new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.defaultMarker(getResources()
                        .getInteger(R.integer.accent_hue))));

        areaCircle = map.addCircle(new CircleOptions()
                .center(latLng)
                .fillColor(getColorCompat(R.color.accent_light))
                .strokeColor(getColorCompat(R.color.accent))
                .strokeWidth(1F)
                .radius(radius));

        area.setCenter(ParcelableLatLng.fromLatLng(areaCircle.getCenter()));
        area.setRadius(areaCircle.getRadius());
        if (seekBar.getVisibility() == View.GONE) {
            seekBar.setVisibility(View.VISIBLE);
            Animation fadein = AnimationUtils.loadAnimation(this, R.anim.fadein);
            seekBar.startAnimation(fadein);
        }
        invalidateOptionsMenu();
    }

    /**
     * Stores the map under the lock shared with onGlobalLayout and onPlaceResult and applies any
     * pending padding. If onCreate prepared a circle, the circle is drawn and the seek bar is
     * sized for the range mode, with the default branch serving mode 2. Example: a 5000 m area in
     * mode 1 gets max 10000 − 2000 = 8000 and progress 5000 − 2000 = 3000.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        synchronized (this) {
            map = googleMap;
            if (mapPadding != 0) {
                map.setPadding(0, mapPadding, 0, 0);
            }
        }
        // Showing the user's location relies on the location permission checked in onCreate.
        map.setMyLocationEnabled(true);
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.setOnMapClickListener(this);
        if (mapCenter != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(mapCenter, 15F));
        }
        if (circleOptions != null && circleOptions.getCenter() != null) {
            map.clear();
            map.addMarker(new MarkerOptions().position(circleOptions.getCenter())
                    .icon(BitmapDescriptorFactory.defaultMarker(getResources()
                            .getInteger(R.integer.accent_hue))));
            areaCircle = map.addCircle(circleOptions);
            switch (rangeMode) {
                default:
                    seekBar.setMax(DEFAULT_HUGE_RANGE - radius);
                    break;
                case 1:
                    seekBar.setMax(DEFAULT_LARGE_RANGE - radius);
                    break;
                case 0:
                    seekBar.setMax(DEFAULT_MIDDLE_RANGE - radius);
            }
            seekBar.setProgress((int) circleOptions.getRadius() - radius);
            seekBar.setVisibility(View.VISIBLE);
            invalidateOptionsMenu();
        }
    }

    /**
     * Map-mode items take effect only once the map exists; before that, false is returned.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.normal:
                if (map != null) {
                    mapMode = 0;
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    return true;
                }
                break;
            case R.id.satellite:
                if (map != null) {
                    mapMode = 1;
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    return true;
                }
                break;
            case R.id.terrain:
                if (map != null) {
                    mapMode = 2;
                    map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    return true;
                }
                break;
            case R.id.hybrid:
                if (map != null) {
                    mapMode = 3;
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    return true;
                }
                break;
            // A range switch rebuilds the absolute radius from the old base and re-expresses it
            // against the new one. For 2500 m switched to low range, max becomes 1900; 2400
            // exceeds it, so the bar pins at 1900, i.e. 2000 m.
            case R.id.low_range: {
                rangeMode = 0;
                int progress = seekBar.getProgress() + radius;
                radius = DEFAULT_START_RANGE;
                seekBar.setMax(DEFAULT_MIDDLE_RANGE - radius);
                if (progress - radius <= seekBar.getMax()) {
                    seekBar.setProgress(progress - radius);
                } else {
                    seekBar.setProgress(seekBar.getMax());
                }
                return true;
            }
            case R.id.middle_range: {
                rangeMode = 1;
                int progress = seekBar.getProgress() + radius;
                radius = DEFAULT_MIDDLE_RANGE;
                seekBar.setMax(DEFAULT_LARGE_RANGE - radius);
                if (progress - radius <= seekBar.getMax()) {
                    seekBar.setProgress(progress - radius);
                } else {
                    seekBar.setProgress(seekBar.getMax());
                }
                return true;
            }
            case R.id.big_range: {
                rangeMode = 2;
                int progress = seekBar.getProgress() + radius;
                radius = DEFAULT_LARGE_RANGE;
                seekBar.setMax(DEFAULT_HUGE_RANGE - radius);
                seekBar.setProgress(progress - radius);
                return true;
            }
        }
        return false;
    }

    /**
     * Up navigation goes through the same discard confirmation as back; items not handled here
     * fall through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                showDiscardDialog(getFragmentManager());
                consumed = true;
                break;
            case R.id.map_mode:
                showMapModeMenu();
                consumed = true;
                break;
            case R.id.help:
                showHelpDialog();
                consumed = true;
                break;
            case R.id.place_picker:
                showPlacePicker();
                consumed = true;
                break;
            case R.id.area_range:
                showAreaRangeMenu();
                consumed = true;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
    }

    /**
     * The area-range action is revealed once the seek bar is visible; onMapClick and onMapReady
     * call invalidateOptionsMenu so this runs again after the bar appears.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (seekBar.getVisibility() == View.VISIBLE) {
            MenuItem item = menu.findItem(R.id.area_range);
            item.setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fires for user drags and also for the setProgress calls in onMapReady and the range
     * switches, so those resize the circle as well. Example: in mode 1, progress 3000 gives 3000 +
     * 2000 = 5000 m, which is copied into area. Does nothing until a circle exists.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (areaCircle != null && area != null) {
            areaCircle.setRadius(progress + radius);
            area.setRadius(areaCircle.getRadius());
        }
    }

    /**
     * Rechecks the permissions that onCreate checks each time the editor returns to the
     * foreground, and closes it if any has been revoked.
     */
    @Override
    public void onResume() {
        super.onResume();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (!permission.hasPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                finish();
                return;
            }
        } else if (!permission.hasPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION})) {
            finish();
        }
    }

    /**
     * "curmin" holds the base radius; the circle's own radius travels inside the area parcel.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("area", area);
        outState.putInt("modes", mapMode);
        outState.putInt("ranges", rangeMode);
        outState.putInt("curmin", radius);
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        //Do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        //Do nothing
    }

    @Override
    public void onStop() {
        super.onStop();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    /**
     * Returned to LiveData observers such as the one registered in onPlaceEntered.
     */
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    /**
     * Back never closes the editor directly; it goes through the discard dialog.
     */
    @Override
    public void onBackPressed() {
        showDiscardDialog(getFragmentManager());
    }

    /**
     * With no circle drawn yet, the user is told to pick an area. Without a details pane, the area
     * and this intent's action are forwarded to DetailsActivity and this editor closes. With a
     * pane, the intent action decides whether the area is saved as new (ADD) or as a change
     * (MODIFY), and any other action saves nothing; the pane reports back through onSaveResult.
     */
    @Override
    public void onClick(View view) {
        if (areaCircle == null) {
            Toast.makeText(this, R.string.no_areas, Toast.LENGTH_SHORT).show();
        } else {
            if (fragment == null) {
                Intent i = new Intent(this, DetailsActivity.class);
                i.putExtra("com.zenrotro.symefen.extra.MON_AREA", area);
                i.setAction(this.getIntent().getAction());
                startActivity(i);
                finish();
            } else {
                if ("com.zenrotro.symefen.action.ADD".equals(getIntent().getAction())) {
                    fragment.saveArea(area, true);
                } else if ("com.zenrotro.symefen.action.MODIFY".equals(getIntent().getAction())) {
                    fragment.saveArea(area, false);
                }
            }
        }
    }

    /**
     * Set in onCreate after the permission checks, so it stays null when onCreate finishes early.
     */
    private GeocodeViewModel placesModel;
}
