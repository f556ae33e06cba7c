/*
 * Exercises the area list, the details editor and the area store together through Robolectric,
 * using the same AreaDbHelper instance the app's screens read. Most tests seed rows with store(),
 * open the screen, drive it by clicks, then compare what the list shows (shown) and what the
 * database holds (stored) against exact strings. Database changes made behind a screen's back are
 * followed by Host.until checks on the list rather than single asserts, so the screens are
 * expected to notice store changes on their own. The permission flow must be answered before a tap
 * reaches the map editor.
 */
package com.zenrotro.symefen.ui;

import static com.zenrotro.symefen.core.AreaDbHelper.GeofenceResult.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AreasTest {

    /**
     * Intent extra key under which DetailsActivity receives the area to edit; the add tests put a
     * half-filled area here.
     */
    static final String EXTRA = "com.zenrotro.symefen.extra.MON_AREA";

    private final Host host = new Host();
    /**
     * Same helper the app uses, so rows inserted or deleted here are the ones the list and details
     * screens see.
     */
    private final AreaDbHelper db = SymeFen.getInstance(host.app).getDbHelper();

    /**
     * Builds an unsaved area; the name may be empty, as the add tests leave it for the details
     * screen to fill in.
     */
    static MonitoringArea area(String name, double lat, double lng, double radius, int delay) {
        ParcelableLatLng c = new ParcelableLatLng();
        c.setLatitude(lat);
        c.setLongitude(lng);
        MonitoringArea a = new MonitoringArea();
        a.setName(name);
        a.setCenter(c);
        a.setRadius(radius);
        a.setDelay(delay);
        return a;
    }

    /** Every field of the stored areas. */
    private String stored() {
        // One "name,lat,lng,radius,delay;" entry per area in getAreas order, e.g.
        // "home,45.5,9.25,300.0,30;"; the assertions show that an area's string form is its name.
        StringBuilder s = new StringBuilder();
        for (MonitoringArea a : db.getAreas(db.getReadableDatabase())) {
            s.append(a).append(',').append(a.getCenter().getLatitude()).append(',')
                    .append(a.getCenter().getLongitude()).append(',').append(a.getRadius()).append(',')
                    .append(a.getDelay()).append(';');
        }
        return s.toString();
    }

    private void store(String... names) {
        for (String n : names) {
            // Every seed row must be accepted, so a later assertion never runs against a store
            // that silently missed a row.
            assertEquals(SUCCESS, db.insertArea(db.getWritableDatabase(), area(n, 45.5, 9.25, 300, 30)));
        }
    }

    /** The rows' texts. */
    private static String shown(GeoFenceList list) {
        // Renders each row with no recycled view and reads its text, giving e.g. "[home, work]";
        // the rows are expected to be TextViews.
        ListAdapter adapter = list.getListAdapter();
        List<CharSequence> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(((TextView) adapter.getView(i, null, list.getListView())).getText());
        }
        return rows.toString();
    }

    private static GeoFenceList openList(String rows) {
        GeoFenceList list = Robolectric.buildActivity(GeoFenceList.class).setup().get();
        // The list fills after setup rather than during it, so the expected rows are awaited
        // instead of asserted once.
        Host.until(() -> shown(list).equals(rows));
        return list;
    }

    /**
     * Looks up a preference inside the PreferenceFragment held in R.id.details.
     */
    static EditTextPreference pref(Activity details, String key) {
        return (EditTextPreference) ((PreferenceFragment) details.getFragmentManager()
                .findFragmentById(R.id.details)).findPreference(key);
    }

    private static DetailsActivity details(Intent intent) {
        return Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
    }

    /**
     * Typing a name and saving must end with this toast and leave the screen open, which is how a
     * refused save shows.
     */
    private static void save(Activity details, String name, String toast) {
        pref(details, "name").getEditText().setText(name);
        details.findViewById(R.id.fab_save).performClick();
        Host.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(details.isFinishing());
    }

    @Test
    public void listShowsStoredAreas() {
        store("home", "work");
        openList("[home, work]");
    }

    @Test
    public void tapOpensEditorAndDetailsSaveUnderTheSameName() {
        store("home");
        GeoFenceList list = openList("[home]");
        // Without the permission the tap explains and asks; the grant opens the tapped area.
        list.getListView().performItemClick(null, 0, 0);
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> shadowOf(list).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
        // The permission request is itself the first started activity, so it is consumed here;
        // only then does the next started activity give the editor's intent.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(list).getNextStartedActivity().getAction());
        host.grantLocation();
        // A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED for every
        // requested permission.
        list.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(GeoFenceMapActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.zenrotro.symefen.action.MODIFY", intent.getAction());
        GeoFenceMapActivity editor = Robolectric.buildActivity(GeoFenceMapActivity.class, intent).setup().get();
        editor.findViewById(R.id.fab_add).performClick();

        DetailsActivity details = details(shadowOf(editor).getNextStartedActivity());
        assertEquals("home", pref(details, "name").getEditText().getText().toString());
        // In modify mode the name cannot be edited, so saving writes back under the name that was
        // tapped.
        assertFalse(pref(details, "name").isSelectable());
        pref(details, "loitering_delay").setText("90");
        details.findViewById(R.id.fab_save).performClick();
        Host.until(details::isFinishing);
        // Only the delay changed from 30 to 90; centre and radius stay as seeded.
        assertEquals("home,45.5,9.25,300.0,90;", stored());
    }

    @Test
    public void newAreaSavedInDetailsAppearsInTheList() {
        store("home");
        GeoFenceList list = openList("[home]");
        DetailsActivity details = details(new Intent("com.zenrotro.symefen.action.ADD")
                .putExtra(EXTRA, area("", 44.0, 8.5, 700, 0)));
        pref(details, "name").getEditText().setText("park");
        pref(details, "loitering_delay").setText("45");
        details.findViewById(R.id.fab_save).performClick();
        // The list must pick up the new row while it stays open, with no reload driven by the
        // test.
        Host.until(() -> details.isFinishing() && shown(list).equals("[home, park]"));
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        assertTrue(stored().endsWith(";park,44.0,8.5,700.0,45;"));
    }

    @Test
    public void detailsRefuseBadNamesAndTheMaximum() {
        store("home");
        DetailsActivity details = details(new Intent("com.zenrotro.symefen.action.ADD")
                .putExtra(EXTRA, area("", 44.0, 8.5, 700, 0)));
        save(details, "", "The name is empty");
        save(details, "a,b", "The name must not contain a comma");
        save(details, "home", "An area with this name already exists");
        // "home" plus a1 up to a(MAX_AREAS-1) fills the store exactly; were MAX_AREAS 100, that is
        // 1 + 99 = 100 rows.
        for (int i = 1; i < AreaDbHelper.MAX_AREAS; i++) {
            store("a" + i);
        }
        save(details, "extra", "The maximum number of areas is reached");
        assertFalse(stored().contains("extra"));
    }

    @Test
    public void longPressTapAndDeleteRemoveBoth() {
        store("home", "work", "park");
        GeoFenceList list = openList("[home, work, park]");
        ListView view = list.getListView();
        // The long press starts a selection on row 0, the tap then adds row 2, and delete removes
        // both home and park.
        view.getOnItemLongClickListener().onItemLongClick(view, null, 0, 0);
        view.performItemClick(null, 2, 0);
        Host.until(() -> list.getWindow().getDecorView().findViewById(R.id.delete_geofence) != null);
        list.getWindow().getDecorView().findViewById(R.id.delete_geofence).performClick();
        // The list is checked again for being enabled, since it is disabled while the delete runs.
        Host.until(() -> shown(list).equals("[work]") && view.isEnabled());
        assertEquals("work,45.5,9.25,300.0,30;", stored());
    }

    @Test
    public void exportThenImportIntoAnEmptyStore() {
        // Inserted first so the list order is lake before home.
        db.insertArea(db.getWritableDatabase(), area("lake", 45.81, 9.08, 3500, 60));
        store("home");
        String before = stored();
        GeoFenceList list = openList("[lake, home]");
        Uri doc = Uri.parse("content://docs/areas.txt");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        shadowOf(host.app.getContentResolver()).registerOutputStream(doc, file);
        // Export writes into the byte stream and import reads a fresh stream of those bytes, so
        // the import sees exactly what the export produced.
        shadowOf(host.app.getContentResolver()).registerInputStreamSupplier(doc,
                () -> new ByteArrayInputStream(file.toByteArray()));
        pick(list, R.id.export_data, Intent.ACTION_CREATE_DOCUMENT, doc);
        Host.until(() -> "Areas exported".equals(ShadowToast.getTextOfLatestToast()));

        // Emptying the store directly, not through the UI, checks that the open list follows
        // database changes.
        for (MonitoringArea a : db.getAreas(db.getReadableDatabase())) {
            db.deleteArea(db.getWritableDatabase(), a);
        }
        Host.until(() -> shown(list).equals("[]"));
        pick(list, R.id.import_data, Intent.ACTION_GET_CONTENT, doc);
        Host.until(() -> "2 areas imported".equals(ShadowToast.getTextOfLatestToast()));
        Host.until(() -> shown(list).equals("[lake, home]"));
        // Comparing every field catches values that lose precision in the round trip, such as
        // 45.81 or the 3500 radius.
        assertEquals(before, stored());
    }

    /** Picks a menu item and answers the document picker it starts with the document. */
    private static void pick(GeoFenceList list, int item, String action, Uri doc) {
        // The menu item must start a picker for a result with the expected action, which is then
        // answered as if the user chose the document.
        shadowOf(list).clickMenuItem(item);
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadowOf(list).receiveResult(request, Activity.RESULT_OK, new Intent().setData(doc));
    }

    @Test
    public void storeRules() {
        SQLiteDatabase w = db.getWritableDatabase();
        // An apostrophe in the name must survive storage unchanged, as the final stored() check
        // confirms.
        assertEquals(SUCCESS, db.insertArea(w, area("O'Hare", 41.97, -87.9, 900, 0)));
        // A successful insert starts the service with the add action.
        assertEquals("com.zenrotro.symefen.services.action.ADD",
                shadowOf(host.app).getNextStartedService().getAction());
        // A duplicate name and an update of an unknown area are both rejected without starting any
        // service, and the store keeps only O'Hare.
        assertEquals(DUPLICATED_NAME, db.insertArea(w, area("O'Hare", 1, 1, 100, 5)));
        assertEquals(GENERIC_ERROR, db.updateArea(w, area("nowhere", 1, 1, 100, 5)));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals("O'Hare,41.97,-87.9,900.0,0;", stored());

        // Together with O'Hare this fills the store to MAX_AREAS, so the next insert must be
        // refused.
        for (int i = 1; i < AreaDbHelper.MAX_AREAS; i++) {
            assertEquals(SUCCESS, db.insertArea(w, area("a" + i, 1, 1, 100, 5)));
        }
        assertEquals(MAX_NUMBER_OF_GEOFENCE, db.insertArea(w, area("one more", 1, 1, 100, 5)));
        assertEquals(AreaDbHelper.MAX_AREAS, db.getAreas(w).size());
    }
}
