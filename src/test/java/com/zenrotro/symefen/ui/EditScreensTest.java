/*
 * Drives each plugin edit screen the way the host app does: open() starts it with a stored bundle
 * or null and the host's offered variables, the test edits its widgets, and back() collects the
 * result intent. Each returned bundle must pass RequestValidator, which runs in action mode for
 * Fire screens and in condition mode for Query screens, and the blurb, timeout, relevant variables
 * and replace keys are then checked. Some bundles are executed with host.fire or host.query to
 * confirm that the receivers read what the screens wrote. Refusals show up as back leaving the
 * screen open with a toast, and validateInput lets the range checks be probed field by field.
 */
package com.zenrotro.symefen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;

import com.zenrotro.symefen.Host;
import com.zenrotro.symefen.R;
import com.zenrotro.symefen.core.AreaDbHelper;
import com.zenrotro.symefen.core.MonitoringArea;
import com.zenrotro.symefen.core.ParcelableLatLng;
import com.zenrotro.symefen.core.SymeFen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import plugin.GeoTaskActivity;
import plugin.PluginHelper;
import symefen.request.DistanceRequest;
import symefen.request.GeocodingRequest;
import symefen.request.GeofenceEventQuery;
import symefen.request.GeofenceRequest;
import symefen.request.GeofenceStateQuery;
import symefen.request.LocationRequest;
import symefen.request.LocationRequest.LocationPriority;
import symefen.request.MonitorStatusRequest;
import symefen.request.RequestValidator;
import symefen.request.StatusChangeRequest;

@RunWith(RobolectricTestRunner.class)
public class EditScreensTest {

    /**
     * Prefix shared by every key in the plugin bundles, e.g. X + "RADIUS".
     */
    private static final String X = "com.example.symefen.extra.";
    private final Host host = new Host();

    /** Opens a screen as the host does: a stored bundle (or null) and the variables it offers. */
    private <T extends GeoTaskActivity> T open(Class<T> screen, Bundle stored, String... vars) {
        // Screens whose class name starts with "Query" are opened as condition editors and all
        // others as setting editors; a null bundle opens the screen blank.
        Intent edit = new Intent("com.twofortyfouram.locale.intent.action."
                + (screen.getSimpleName().startsWith("Query") ? "EDIT_CONDITION" : "EDIT_SETTING"))
                .setClass(host.app, screen).putExtra(PluginHelper.EXTRA_BUNDLE, stored)
                .putExtra(PluginHelper.EXTRA_RELEVANT_VARIABLES, vars);
        return Robolectric.buildActivity(screen, edit).setup().get();
    }

    /** Presses back (unless the screen closed itself) and returns what it hands the host. */
    private static Intent back(Activity screen) {
        // Screens that save as soon as they open, like the compass, are already finishing, and
        // pressing back again is skipped.
        if (!screen.isFinishing()) {
            screen.onBackPressed();
        }
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    /** The returned bundle, which the receivers' validator must accept. */
    private static Bundle bundle(Intent result, boolean action) {
        // The flag picks action checks (true) or condition checks (false).
        Bundle b = result.getBundleExtra(PluginHelper.EXTRA_BUNDLE);
        assertTrue(new RequestValidator(action).validate(b));
        return b;
    }

    private static String blurb(Intent result) {
        return result.getStringExtra(PluginHelper.EXTRA_BLURB);
    }

    private static String[] vars(Intent result) {
        return result.getStringArrayExtra(PluginHelper.EXTRA_RELEVANT_VARIABLES);
    }

    /** Back is refused: the screen stays open and shows that toast. */
    private static void refused(Activity screen, int toast) {
        // Resetting first keeps a toast from an earlier step from satisfying the assertion.
        ShadowToast.reset();
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    private static EditText field(Activity screen, int id) {
        return screen.findViewById(id);
    }

    private static void type(Activity screen, int id, String text) {
        field(screen, id).setText(text);
    }

    private static void expect(GeoTaskActivity screen, boolean ok, int id, String text) {
        type(screen, id, text);
        // The typed text is used as the failure message, so a failing case names its input.
        assertEquals(text, ok, screen.validateInput());
    }

    @Test
    public void actionScreensShowStoredValuesAndReturnWhatFireReceiverReads() {
        // The bundle is created with monitoring on, so the switch must start checked.
        FireStatusChangeActivity status = open(FireStatusChangeActivity.class,
                StatusChangeRequest.createStatusChangeBundle(host.app, true));
        Switch on = status.findViewById(R.id.switch1);
        assertTrue(on.isChecked());
        on.setChecked(false);
        Intent r = back(status);
        assertFalse(bundle(r, true).getBoolean(X + "STATUS"));
        assertEquals("Stop geofence monitoring", blurb(r));
        // Status changes report a 30000 ms timeout to the host.
        assertEquals(30000, r.getIntExtra(PluginHelper.EXTRA_TIMEOUT, 0));

        FireDistance distance = open(FireDistance.class,
                DistanceRequest.createDistanceBundle(host.app, "45.4642", "9.19", "45.4642", "9.19"));
        assertEquals("9.19", field(distance, R.id.editTextLongitudeB).getText().toString());
        type(distance, R.id.editTextLatitudeB, "41.9028");
        type(distance, R.id.editTextLongitudeB, "12.4964");
        r = back(distance);
        assertEquals("Distance: 45.4642 9.19;41.9028 12.4964", blurb(r));
        // The first relevant variable is listed as "%gtdistance" followed by a newline and its
        // label.
        assertTrue(vars(r)[0].startsWith("%gtdistance\n"));
        Bundle b = bundle(r, true);
        // B's longitude is a replace key even though plain numbers were typed.
        assertTrue(b.getString(PluginHelper.EXTRA_REPLACE_KEYS).contains(X + "DISTANCE_B_LON"));
        // Milan to Rome comes back in metres; divided by 1000 it must lie within 1 of 477, so any
        // value from 476 to 478 km passes.
        assertEquals(477, Float.parseFloat(host.fire(b).vars.getString("%gtdistance")) / 1000, 1);

        FireQueryStatusActivity monitor = open(FireQueryStatusActivity.class,
                MonitorStatusRequest.createMonitorStatusBundle(1));
        Spinner type = monitor.findViewById(R.id.spinnerMonitorType);
        assertEquals(1, type.getSelectedItemPosition());
        type.setSelection(0);
        r = back(monitor);
        // The default of -1 makes a missing key fail instead of reading as 0.
        assertEquals(0, bundle(r, true).getInt(X + "MONITOR_TYPE", -1));
        assertEquals("Geofence monitoring", blurb(r));

        FireGeocoding geocoding = open(FireGeocoding.class,
                GeocodingRequest.createAddressGeocodingBundle(host.app, "Via Roma 1"));
        assertEquals("Via Roma 1", field(geocoding, R.id.editTextAddress).getText().toString());
        type(geocoding, R.id.editTextAddress, "Piazza Duomo");
        r = back(geocoding);
        assertEquals("Piazza Duomo", bundle(r, true).getString(X + "GEOCODING_ADDRESS"));
        assertEquals("Coordinate lookup: Piazza Duomo", blurb(r));

        FireLocation location = open(FireLocation.class, LocationRequest.createStartLocationBundle(
                host.app, false, "30", "10", LocationPriority.LOW_POWER));
        RadioGroup priority = location.findViewById(R.id.radios);
        assertEquals(R.id.radioLowPower, priority.getCheckedRadioButtonId());
        assertEquals("10", field(location, R.id.editTextDisplacement).getText().toString());
        type(location, R.id.editTextInterval, "60");
        priority.check(R.id.radioHighPrecision);
        r = back(location);
        b = bundle(r, true);
        assertEquals("60", b.getString(X + "INTERVAL"));
        // The priority is stored as the enum's ordinal, not as its name.
        assertEquals(LocationPriority.HIGH_PRECISION.ordinal(), b.getInt(X + "UPD_TYPE"));
        assertEquals("Start location updates", blurb(r));

        FireGeofenceActivity geofence = open(FireGeofenceActivity.class,
                GeofenceRequest.createAddModifyGeofenceBundle(host.app, "home", "45.46", "9.19", "150", "30"));
        assertEquals("150", field(geofence, R.id.editTextRadius).getText().toString());
        type(geofence, R.id.editTextRadius, "200");
        r = back(geofence);
        assertEquals("200", bundle(r, true).getString(X + "RADIUS"));
        assertEquals("Add or modify area home", blurb(r));
        // Adding or modifying an area reports 120000 ms, unlike the 30000 ms that delete gets.
        assertEquals(120000, r.getIntExtra(PluginHelper.EXTRA_TIMEOUT, 0));

        // no input: these save as soon as they open
        r = back(open(FireCompass.class, null));
        bundle(r, true);
        assertEquals("Read the compass", blurb(r));
        // Orientation also returns without input, offering the "%gtzaxis" variable first.
        r = back(open(FireOrientation.class, null));
        bundle(r, true);
        assertTrue(vars(r)[0].startsWith("%gtzaxis\n"));
    }

    @Test
    public void conditionScreensRoundTripAndAreaPicker() {
        // Two stored areas give the picker dialog its items in insertion order.
        AreaDbHelper db = SymeFen.getInstance(host.app).getDbHelper();
        for (String name : new String[]{"home", "work"}) {
            MonitoringArea area = new MonitoringArea();
            area.setName(name);
            area.setCenter(new ParcelableLatLng());
            area.setRadius(100);
            db.insertArea(db.getWritableDatabase(), area);
        }
        QueryGeofenceState state = open(QueryGeofenceState.class, GeofenceStateQuery.createGeofenceStateBundle("home"));
        assertEquals("home", field(state, R.id.editTextAreas).getText().toString());
        state.findViewById(R.id.imageButtonArea).performClick();
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker).clickOnItem(0);
        shadowOf(picker).clickOnItem(1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> !picker.isShowing());
        Intent r = back(state);
        // Ticking both picker items writes the names comma-separated, and the same text appears in
        // the blurb.
        assertEquals("home,work", bundle(r, false).getString(X + "GEOFENCES"));
        assertEquals("Inside home,work", blurb(r));

        r = back(open(QueryLocation.class, null));
        bundle(r, false);
        assertEquals("Location update", blurb(r));
        // QueryLocation offers seven host variables.
        assertEquals(7, vars(r).length);
    }

    @Test
    public void queryGeofenceStoresTickedEventsThatQueryReceiverMatches() {
        QueryGeofence query = open(QueryGeofence.class,
                GeofenceEventQuery.createGeofenceEventBundle("home", new ArrayList<>(Arrays.asList("1"))));
        ListView events = query.findViewById(R.id.listViewEvents);
        assertTrue(events.isItemChecked(0));
        events.setItemChecked(0, false);
        events.setItemChecked(2, true);
        // Opening help must not change what back returns.
        shadowOf(query).clickMenuItem(R.id.help);
        Host.until(() -> query.getFragmentManager().findFragmentByTag("HelpDialogFragment") != null);
        Intent r = back(query);
        assertEquals("Dwelling home", blurb(r));
        Bundle b = bundle(r, false);

        Bundle event = new Bundle();
        event.putString("com.zenrotro.symefen.services.extra.NAME", "home");
        event.putString("com.zenrotro.symefen.services.extra.TRANS_TYPE", "DWELLING");
        Host.Answer answer = host.query(b, event);
        // A bundle with the dwelling event ticked gives code 16 and the "%gtevent" variable for a
        // DWELLING event, while an ENTER event gives 17 instead.
        assertEquals(16, answer.code);
        assertEquals("Dwelling", answer.vars.getString("%gtevent"));
        event.putString("com.zenrotro.symefen.services.extra.TRANS_TYPE", "ENTER");
        assertEquals(17, host.query(b, event).code);

        // Reopening with the returned bundle must restore the edited ticks, row 2 on and row 0
        // off.
        events = open(QueryGeofence.class, b).findViewById(R.id.listViewEvents);
        assertTrue(events.isItemChecked(2));
        assertFalse(events.isItemChecked(0));
    }

    @Test
    public void inputChecksRefuseWithToastAndCancelReturnsNothing() {
        // Blank screens are refused on back: distance as invalid input, the area state query for
        // lacking areas, and the event query for lacking events once an area is given.
        refused(open(FireDistance.class, null), R.string.invalid_input);
        refused(open(QueryGeofenceState.class, null), R.string.no_areas);
        QueryGeofence query = open(QueryGeofence.class, null);
        type(query, R.id.editTextAreas, "home");
        refused(query, R.string.no_events);

        // Menu.FIRST cancels: the screen finishes with RESULT_CANCELED and no result intent.
        shadowOf(query).clickMenuItem(Menu.FIRST);
        assertTrue(query.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(query).getResultCode());
        assertNull(shadowOf(query).getResultIntent());
    }

    @Test
    public void variableButtonInsertsTheChosenHostVariable() {
        // Each offered variable is written as "%name\nLabel\n"; item 1 of the chooser is %work.
        QueryGeofenceState state = open(QueryGeofenceState.class, null, "%home\nHome\n", "%work\nWork\n");
        state.findViewById(R.id.imageButtonAreaVar).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Bundle b = bundle(back(state), false);
        assertEquals("%work", b.getString(X + "GEOFENCES"));
        // The inserted variable makes the areas key a replace key, so the host substitutes it
        // before firing.
        assertEquals(X + "GEOFENCES", b.getString(PluginHelper.EXTRA_REPLACE_KEYS));
    }

    @Test
    public void geofenceRangesAndDelete() {
        // Limits are probed against a valid start: latitude ±90 and longitude ±180 are accepted,
        // radius 0 and 100001 refused with 100000 accepted, loitering 0 and 61 refused with 1 to
        // 60 accepted.
        FireGeofenceActivity g = open(FireGeofenceActivity.class,
                GeofenceRequest.createAddModifyGeofenceBundle(host.app, "home", "90", "-180", "100000", "60"));
        assertTrue(g.validateInput());
        expect(g, false, R.id.editTextRadius, "0");
        expect(g, false, R.id.editTextRadius, "100001");
        // A variable is not enough for the radius check by itself: "%a" fails while "%radius"
        // passes.
        expect(g, false, R.id.editTextRadius, "%a");
        expect(g, true, R.id.editTextRadius, "%radius");
        expect(g, false, R.id.editTextLatitude, "90.5");
        expect(g, true, R.id.editTextLatitude, "-90");
        expect(g, false, R.id.editTextLongitude, "180.5");
        expect(g, true, R.id.editTextLongitude, "180");
        expect(g, false, R.id.editTextLoitering, "0");
        expect(g, false, R.id.editTextLoitering, "61");
        expect(g, true, R.id.editTextLoitering, "1");
        // The range checks pass at this point, so the refusal comes from the empty name alone.
        type(g, R.id.editTextName, "");
        refused(g, R.string.invalid_input);

        // delete needs the name only
        type(g, R.id.editTextName, "home");
        // A radius of 0 fails validation for add, but choosing delete (spinner position 1) skips
        // every field except the name.
        type(g, R.id.editTextRadius, "0");
        ((Spinner) g.findViewById(R.id.spinnerGeofenceAction)).setSelection(1);
        Intent r = back(g);
        assertEquals("DELETE_GEOFENCE", bundle(r, true).getString(X + "SUB_TYPE"));
        assertEquals("Delete area home", blurb(r));
        assertEquals(30000, r.getIntExtra(PluginHelper.EXTRA_TIMEOUT, 0));
    }

    @Test
    public void locationSwitchSkipsTheUpdateSettings() {
        FireLocation l = open(FireLocation.class, null);
        // A blank location screen is refused until the interval and displacement are valid.
        refused(l, R.string.invalid_input);
        ((RadioGroup) l.findViewById(R.id.radios)).check(R.id.radioBalanced);
        expect(l, false, R.id.editTextInterval, "");
        expect(l, true, R.id.editTextInterval, "%interval");
        expect(l, false, R.id.editTextDisplacement, "ten");
        ((Switch) l.findViewById(R.id.checkBox)).setChecked(true);
        // Checking the switch disables the interval field, and back then succeeds even though the
        // displacement still reads "ten".
        assertFalse(field(l, R.id.editTextInterval).isEnabled());
        Intent r = back(l);
        assertTrue(bundle(r, true).getBoolean(X + "GET_LAST"));
        assertEquals(7, vars(r).length);

        l = open(FireLocation.class, null);
        ((Spinner) l.findViewById(R.id.location_actions)).setSelection(1);
        r = back(l);
        // Spinner position 1 stops updates, storing START false with no variables offered; the
        // true default makes a missing key fail.
        assertFalse(bundle(r, true).getBoolean(X + "START", true));
        assertNull(vars(r));
    }

    @Test
    public void geocodingModesCheckTheirOwnFields() {
        FireGeocoding c = open(FireGeocoding.class, null);
        type(c, R.id.editTextAddress, "Piazza Duomo");
        // The blank screen starts in address lookup, which needs coordinates, so an address alone
        // is refused.
        refused(c, R.string.invalid_input);
        type(c, R.id.editTextLatitude, "45.4642");
        type(c, R.id.editTextLongitude, "%lon");
        Intent r = back(c);
        Bundle b = bundle(r, true);
        assertTrue(b.getBoolean(X + "GEOCODING_ADDRESS_LOOKUP"));
        // Both coordinates are replace keys, separated by a space, even though only the longitude
        // is a variable.
        assertEquals(X + "GEOCODING_LAT " + X + "GEOCODING_LON", b.getString(PluginHelper.EXTRA_REPLACE_KEYS));
        assertEquals("Address lookup: 45.4642 %lon", blurb(r));
        assertTrue(vars(r)[0].startsWith("%gtaddress\n"));

        c = open(FireGeocoding.class, null);
        type(c, R.id.editTextLatitude, "45.4642");
        type(c, R.id.editTextLongitude, "9.19");
        ((Spinner) c.findViewById(R.id.spinner)).setSelection(1);
        // Spinner position 1 switches to coordinate lookup, which needs the empty address field,
        // so the typed coordinates are not enough.
        refused(c, R.string.invalid_input);
    }
}
