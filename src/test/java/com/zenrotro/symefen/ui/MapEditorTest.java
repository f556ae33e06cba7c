/*
 * Robolectric tests of GeoFenceMapActivity, the map editor opened from GeoFenceList: placing a new
 * area and storing it through DetailsActivity, the radius-range and map-type popup menus, place
 * search against the Places shadow's known addresses, editing a stored area, closing without
 * location permission, and the discard prompt on back or up. Helpers open the editor from the
 * list's add button or a row click, wait for the asynchronously delivered GoogleMap, and pick
 * popup items behind options items. Fine location is granted before each test, and stored areas
 * are read back through the AreaDbHelper of the SymeFen instance for the same application.
 */
package com.zenrotro.symefen.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.widget.EditText;
import android.widget.SeekBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.zenrotro.symefen.Host;
import com.zenrotro.symefen.Places;
import com.zenrotro.symefen.R;
import com.zenrotro.symefen.core.AreaDbHelper;
import com.zenrotro.symefen.core.SymeFen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MapEditorTest {

    /**
     * LatLng equality compares coordinates exactly, so this point must come back unchanged from
     * the database.
     */
    private static final LatLng POINT = new LatLng(45.5, 9.25);

    private final Host host = new Host();
    /**
     * Field initialisers run in order, so host is already built when this one reads host.app.
     */
    private final AreaDbHelper db = SymeFen.getInstance(host.app).getDbHelper();

    @Before
    public void grant() {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static GeoFenceMapActivity editor(Intent intent) {
        // Fails early if the started intent does not target the editor, before an activity is
        // built from it.
        assertEquals(GeoFenceMapActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GeoFenceMapActivity.class, intent).setup().get();
    }

    /** Opens the editor with GeoFenceList's add button. */
    private static GeoFenceMapActivity fromAddButton() {
        GeoFenceList list = Robolectric.buildActivity(GeoFenceList.class).setup().get();
        list.findViewById(R.id.fab_add_geofence).performClick();
        return editor(shadowOf(list).getNextStartedActivity());
    }

    private static GoogleMap map(Activity editor) {
        // A one-element array lets the callback store the map, since a lambda can only capture
        // effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) editor.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // getMapAsync delivers the map later, so the test waits for the callback.
        Host.until(() -> map[0] != null);
        return map[0];
    }

    /** Picks an item of the popup menu that an options item opens. */
    private static void choose(Activity editor, int option, int item) {
        shadowOf(editor).clickMenuItem(option);
        // performIdentifierAction returns false when no item has that id, so this also checks that
        // the item exists.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0));
    }

    private static void assertBar(Activity editor, int max, int progress) {
        SeekBar bar = editor.findViewById(R.id.seekbar);
        assertEquals(max, bar.getMax());
        assertEquals(progress, bar.getProgress());
    }

    @Test
    public void newAreaIsPlacedSizedNamedAndStored() {
        GeoFenceMapActivity editor = fromAddButton();
        GoogleMap map = map(editor);
        // Adding before any point is chosen only shows the No areas toast and starts nothing.
        editor.findViewById(R.id.fab_add).performClick();
        assertEquals("No areas", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor).getNextStartedActivity());

        map.performMapClick(POINT);
        ((SeekBar) editor.findViewById(R.id.seekbar)).setProgress(400);
        assertEquals(500, map.getCircles().get(0).getRadius(), 0);
        editor.findViewById(R.id.fab_add).performClick();
        // The editor hands the area to DetailsActivity, built here from the started intent to name
        // and save it.
        Activity details = Robolectric.buildActivity(DetailsActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        AreasTest.pref(details, "name").getEditText().setText("park");
        details.findViewById(R.id.fab_save).performClick();
        // Saving finishes the details screen; the store then holds exactly this area with the
        // chosen center and radius.
        Host.until(details::isFinishing);
        assertEquals("[park]", db.getAreas(db.getReadableDatabase()).toString());
        assertEquals(POINT, db.getAreas(db.getReadableDatabase()).get(0).getCenter().toLatLng());
        assertEquals(500, db.getAreas(db.getReadableDatabase()).get(0).getRadius(), 0);
    }

    @Test
    public void rangeAndMapModesSwitch() {
        GeoFenceMapActivity editor = fromAddButton();
        GoogleMap map = map(editor);
        // The range item stays hidden until an area is placed, and the test waits for the map
        // click to show it.
        assertFalse(shadowOf(editor).getOptionsMenu().findItem(R.id.area_range).isVisible());
        map.performMapClick(POINT);
        Host.until(() -> shadowOf(editor).getOptionsMenu().findItem(R.id.area_range).isVisible());
        SeekBar bar = editor.findViewById(R.id.seekbar);
        bar.setProgress(400);

        // Trace from radius 500: middle resets the bar to 0 of 8000 and the radius to 2000, its
        // minimum; progress 500 gives 2500; low then clamps to its top, 1900 of 1900 and 2000; big
        // resets to 0 of 90000 and 10000.
        choose(editor, R.id.area_range, R.id.middle_range);
        assertBar(editor, 8000, 0);
        assertEquals(2000, map.getCircles().get(0).getRadius(), 0);
        bar.setProgress(500);
        choose(editor, R.id.area_range, R.id.low_range);
        assertBar(editor, 1900, 1900);
        assertEquals(2000, map.getCircles().get(0).getRadius(), 0);
        choose(editor, R.id.area_range, R.id.big_range);
        assertBar(editor, 90000, 0);
        assertEquals(10000, map.getCircles().get(0).getRadius(), 0);

        choose(editor, R.id.map_mode, R.id.terrain);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());
        choose(editor, R.id.map_mode, R.id.hybrid);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
    }

    private static void search(Activity editor, String place) {
        shadowOf(editor).clickMenuItem(R.id.place_picker);
        // The search dialog may appear after the menu click returns, so the test waits until it is
        // showing.
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(place);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    @Config(shadows = Places.class)
    public void placeSearchMovesToAKnownPlace() {
        Address milano = new Address(Locale.ITALY);
        milano.setFeatureName("Milano");
        milano.setLatitude(45.46);
        milano.setLongitude(9.19);
        // Sets the only address the Places shadow is to know in this test.
        Places.known = List.of(milano);
        GeoFenceMapActivity editor = fromAddButton();
        GoogleMap map = map(editor);
        search(editor, "Milano");
        // A found place gets one circle at its coordinates, and the camera moves there.
        Host.until(() -> map.getCircles().size() == 1);
        assertEquals(new LatLng(45.46, 9.19), map.getCircles().get(0).getCenter());
        assertEquals(new LatLng(45.46, 9.19), map.getCameraPosition().target);

        // An unknown name shows the Place not found toast and leaves the camera where Milano put
        // it.
        search(editor, "Atlantis");
        Host.until(() -> "Place not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(new LatLng(45.46, 9.19), map.getCameraPosition().target);
    }

    @Test
    public void modifyOpensOnTheStoredArea() {
        db.insertArea(db.getWritableDatabase(), AreasTest.area("lake", 45.81, 9.08, 3500, 60));
        GeoFenceList list = Robolectric.buildActivity(GeoFenceList.class).setup().get();
        Host.until(() -> list.getListAdapter().getCount() == 1);
        // Clicking the first list row opens the editor on the stored lake area.
        list.getListView().performItemClick(null, 0, 0);
        GeoFenceMapActivity editor = editor(shadowOf(list).getNextStartedActivity());
        GoogleMap map = map(editor);

        Circle circle = map.getCircles().get(0);
        assertEquals(new LatLng(45.81, 9.08), circle.getCenter());
        assertEquals(3500, circle.getRadius(), 0);
        assertEquals(new LatLng(45.81, 9.08), map.getCameraPosition().target);
        // A 3500 m radius lies in the middle range, whose bar starts at 2000, so the bar reads
        // 1500 (3500 - 2000) of 8000 and middle is the checked popup item.
        assertBar(editor, 8000, 1500);
        shadowOf(editor).clickMenuItem(R.id.area_range);
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.middle_range).isChecked());
    }

    @Test
    public void editorClosesWithoutLocationPermission() {
        // Denying the permission granted in grant() makes the editor finish during onCreate, so
        // only create runs; destroy then tears the controller down.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<GeoFenceMapActivity> editor = Robolectric.buildActivity(GeoFenceMapActivity.class,
                new Intent("com.zenrotro.symefen.action.ADD")).create();
        assertTrue(editor.get().isFinishing());
        editor.destroy();
    }

    @Test
    public void backOrUpAskToDiscard() {
        GeoFenceMapActivity editor = fromAddButton();
        map(editor).performMapClick(POINT);
        // With a point placed, back asks to discard; the negative button dismisses the dialog
        // fragment and keeps the editor open.
        editor.onBackPressed();
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.until(() -> editor.getFragmentManager().findFragmentByTag("DiscardDialogFragment") == null);
        assertFalse(editor.isFinishing());

        // Up through the home item asks again; confirming finishes the editor, starts nothing and
        // stores no area.
        shadowOf(editor).clickMenuItem(android.R.id.home);
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(editor::isFinishing);
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertTrue(db.getAreas(db.getReadableDatabase()).isEmpty());
    }
}
