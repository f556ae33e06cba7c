/*
 * Robolectric tests of MainActivity's settings screen: the permission and battery-exemption
 * prompts at startup, the status summaries that follow monitoring, and the link preferences that
 * start an activity or show a toast when nothing can handle them. Each test drives the activity
 * through Robolectric controllers and shadows, then reads back started intents, dialogs, toasts
 * and preference summaries. The pref, summary and click helpers at the bottom all find preferences
 * in the MainSettingsFragment placed under R.id.settings. The Host field supplies the application
 * whose permissions and package manager the shadows change, plus the waiting, firing and
 * service-running calls.
 */
package com.zenrotro.symefen.ui;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.provider.Settings;

import com.zenrotro.symefen.Host;
import com.zenrotro.symefen.R;
import com.zenrotro.symefen.core.MonitoringArea;
import com.zenrotro.symefen.core.ParcelableLatLng;
import com.zenrotro.symefen.core.SymeFen;
import com.zenrotro.symefen.ui.fragments.MainSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import symefen.request.StatusChangeRequest;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Host host = new Host();

    @Test
    public void firstStartAsksPermissionsThenBatteryExemption() {
        // With all four permissions already granted, the first start goes straight to the
        // battery-exemption request and shows no dialog.
        shadowOf(host.app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION, POST_NOTIFICATIONS);
        assertBatteryRequest(shadowOf(Robolectric.setupActivity(MainActivity.class)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Denying the same four permissions sends a new activity down the explanation-dialog path
        // instead.
        shadowOf(host.app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION, POST_NOTIFICATIONS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The alert goes with the old activity and comes back in the recreated one.
        controller.recreate();
        MainActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        // No system request is made until the user confirms the dialog.
        assertNull(shadow.getLastRequestedPermission());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The request is issued only after the click, so the test waits until the shadow records
        // one.
        Host.until(() -> shadow.getLastRequestedPermission() != null);
        // Foreground location and notifications are asked together under request code 1;
        // background location is asked alone under code 2, only after the first answer; the
        // battery request still follows both.
        answer(activity, 1, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS);
        answer(activity, 2, ACCESS_BACKGROUND_LOCATION);
        assertBatteryRequest(shadow);
    }

    @Test
    public void geofenceStatusFollowsTheHost() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Both summaries read Stopped before any area is stored or monitoring starts.
        assertEquals("Stopped", summary(activity, "geofence_monitor_status"));
        assertEquals("Stopped", summary(activity, "location_monitor_status"));
        MonitoringArea area = new MonitoringArea();
        area.setName("home");
        area.setRadius(100);
        area.setCenter(new ParcelableLatLng());
        // One area of radius 100 goes straight into the database, so starting monitoring has
        // something to watch.
        SymeFen.getInstance(host.app).getDbHelper().insertArea(
                SymeFen.getInstance(host.app).getDbHelper().getWritableDatabase(), area);
        host.grantLocation();
        // A status-change bundle asking to start is fired, then services run so the geofence
        // status can change to Started.
        host.fire(StatusChangeRequest.createStatusChangeBundle(host.app, true));
        host.runServices();
        assertEquals("Started", summary(activity, "geofence_monitor_status"));
    }

    @Test
    public void linksStartTheirIntentsOrToast() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With nothing extra installed, these four links still start something: the area list,
        // share and contact wrapped in another intent under EXTRA_INTENT as a chooser does, and a
        // view intent for privacy.
        assertEquals(GeoFenceList.class.getName(), click(activity, "geofence_mng").getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, click(activity, "share").<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        // The wrapped contact intent carries the mail address as the scheme-specific part of its
        // data.
        assertEquals("support@mail.example", click(activity, "contact").<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData().getSchemeSpecificPart());
        assertEquals(Intent.ACTION_VIEW, click(activity, "privacy").getAction());
        // No activity handles the market scheme or the tasker package's launcher, so these two
        // links start nothing and toast instead, giving two toasts.
        assertNull(click(activity, "other_apps"));
        assertNull(click(activity, "tasker"));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("No app found", ShadowToast.getTextOfLatestToast());

        // Registering a matching activity for each makes the same two links start it.
        ShadowPackageManager pm = shadowOf(host.app.getPackageManager());
        IntentFilter store = new IntentFilter(Intent.ACTION_VIEW);
        store.addDataScheme("market");
        handler(pm, "com.android.vending", store);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        handler(pm, "net.dinglisch.android.tasker", launcher);
        assertEquals("market", click(activity, "other_apps").getScheme());
        assertEquals("net.dinglisch.android.tasker", click(activity, "tasker").getComponent().getPackageName());

        // checkActivities(true) makes startActivity throw when no activity resolves; share and
        // contact then start nothing and each adds a toast, taking the count from 2 to 4.
        shadowOf(host.app).checkActivities(true);
        assertNull(click(activity, "share"));
        assertNull(click(activity, "contact"));
        assertEquals(4, ShadowToast.shownToastCount());
    }

    /**
     * Takes the next started intent, so each call consumes one from the shadow's queue.
     */
    private static void assertBatteryRequest(ShadowActivity shadow) {
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.getAction());
        assertEquals("package:com.zenrotro.symefen", intent.getDataString());
    }

    /**
     * Checks the last request and answers it (denied) as Android does: through the activity's
     * result dispatch, which also ends the request in progress, on to onRequestPermissionsResult.
     */
    private static void answer(MainActivity activity, int code, String... permissions) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        // Compared as sets, so the order of the requested permissions does not matter.
        assertEquals(new HashSet<>(Arrays.asList(permissions)), new HashSet<>(Arrays.asList(request.requestedPermissions)));
        // The request also records the system permission activity as started; taking it off the
        // queue here lets later getNextStartedActivity calls see only the app's own starts.
        Intent asked = shadow.getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.getAction());
        shadow.receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[permissions.length]));
        Host.until(() -> true);
    }

    private static Preference pref(MainActivity activity, String key) {
        // findPreference gives null for an unknown key, so callers would then fail with a
        // NullPointerException.
        return ((MainSettingsFragment) activity.getFragmentManager().findFragmentById(R.id.settings)).findPreference(key);
    }

    private static String summary(MainActivity activity, String key) {
        // String.valueOf turns a null summary into the text null instead of throwing, so a missing
        // summary fails the equality check readably.
        return String.valueOf(pref(activity, key).getSummary());
    }

    /** Clicks a link; the activity it started, or null. */
    private static Intent click(MainActivity activity, String key) {
        Preference preference = pref(activity, key);
        // The listener is called directly, so no on-screen list row is needed.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void handler(ShadowPackageManager pm, String pkg, IntentFilter filter) {
        // The fake activity's class is the package plus .Main; only the package matters to the
        // assertions.
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        // Implicit intents passed to startActivity resolve only to filters with CATEGORY_DEFAULT,
        // so it is added to every filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, filter);
    }
}
