/*
 * Exercises geofence monitoring through the host protocol. Areas are stored in the app's database,
 * either directly or through geofence actions. Monitoring is switched on and off with a
 * status-change action, and the Awareness fence client is queried to see which fences are
 * registered. Each area has three fences, keyed by its name plus _enter, _dwelling and _exit.
 * Positions come from ShadowLocationManager: at sets the last known fix, and move delivers a live
 * fix that can trigger fence events. Those events appear as REQUEST_QUERY broadcasts, whose data
 * is replayed into condition queries.
 */
package com.zenrotro.symefen.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.fence.FenceQueryRequest;
import com.google.android.gms.awareness.fence.FenceQueryResponse;
import com.google.android.gms.awareness.fence.FenceState;
import com.zenrotro.symefen.Host;
import com.zenrotro.symefen.R;
import com.zenrotro.symefen.core.AreaDbHelper;
import com.zenrotro.symefen.core.MonitoringArea;
import com.zenrotro.symefen.core.ParcelableLatLng;
import com.zenrotro.symefen.core.SymeFen;
import com.zenrotro.symefen.ui.QueryGeofenceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import plugin.PluginHelper;
import symefen.request.GeofenceEventQuery;
import symefen.request.GeofenceRequest;
import symefen.request.GeofenceStateQuery;
import symefen.request.StatusChangeRequest;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {

    private static final String[] SUFFIXES = {"_enter", "_dwelling", "_exit"};
    private final Host host = new Host();
    /**
     * The app's own database helper, so rows stored here are the ones the services read.
     */
    private final AreaDbHelper db = SymeFen.getInstance(host.app).getDbHelper();

    private void store(String name, double lat, double lon) {
        MonitoringArea area = new MonitoringArea();
        ParcelableLatLng center = new ParcelableLatLng();
        center.setLatitude(lat);
        center.setLongitude(lon);
        area.setName(name);
        area.setCenter(center);
        // Every area stored by this helper has a fixed radius of 100.
        area.setRadius(100);
        db.insertArea(db.getWritableDatabase(), area);
    }

    private Host.Answer run(Bundle bundle) {
        assertEquals(3, host.fire(bundle).code);
        host.runServices();
        return host.awaitCompletion();
    }

    private Host.Answer monitoring(boolean on) {
        return run(StatusChangeRequest.createStatusChangeBundle(host.app, on));
    }

    private void at(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // Only sets the last known fix; no update is delivered, so no fence event fires.
        shadowOf(host.app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private void move(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // Stamped with the current wall-clock and elapsed times, as a live update would be.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(host.app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // One idle delivers the fix and any broadcasts it causes before the caller checks.
        Host.until(() -> true);
    }

    /** The registered fence keys of these areas; the inner state when asked for one key. */
    private FenceQueryResponse query(String... names) {
        // For example, query("home") asks for home_enter, home_dwelling and home_exit.
        List<String> keys = new ArrayList<>();
        for (String name : names)
            for (String suffix : SUFFIXES)
                keys.add(name + suffix);
        // getResult reads the task's result directly, so the query must already be complete at
        // this point.
        return (FenceQueryResponse) Awareness.getFenceClient(host.app)
                .queryFences(FenceQueryRequest.forFences(keys)).getResult();
    }

    private Set<String> fences(String... names) {
        return query(names).getFenceStateMap().getFenceKeys();
    }

    @Test
    public void startAndStopMonitoringRegisterAndRemoveTheFences() {
        host.grantLocation();
        Host.Answer empty = monitoring(true);
        // With no stored areas, switching on fails with area_db_empty and monitoring stays off.
        assertEquals(2, empty.code);
        assertEquals(host.app.getString(R.string.area_db_empty), empty.vars.getString("%errmsg"));
        assertFalse(SetupService.isGeofenceActive(host.app));

        store("home", 45, 9);
        store("work", 46, 10);
        // Counts the REFRESH local broadcasts; each successful switch on or off sends exactly one.
        final int[] refreshed = {0};
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshed[0]++;
            }
        }, new IntentFilter("com.zenrotro.symefen.services.action.REFRESH"));

        assertEquals(Activity.RESULT_OK, monitoring(true).code);
        assertTrue(SetupService.isGeofenceActive(host.app));
        assertEquals(new HashSet<>(Arrays.asList("home_enter", "home_dwelling", "home_exit",
                "work_enter", "work_dwelling", "work_exit")), fences("home", "work"));
        assertEquals(1, refreshed[0]);
        LocationManager device = host.app.getSystemService(LocationManager.class);
        // Switching on also starts GPS location requests, and switching off removes them again.
        assertFalse(shadowOf(device).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        assertEquals(Activity.RESULT_OK, monitoring(false).code);
        assertFalse(SetupService.isGeofenceActive(host.app));
        // After switching off, none of the six fence keys is registered any longer.
        assertTrue(fences("home", "work").isEmpty());
        assertEquals(2, refreshed[0]);
        assertTrue(shadowOf(device).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void hostGeofenceActionStoresAreasAndTheirFencesFollow() {
        host.grantLocation();
        // The device starts at 45.5,9.5, about 55 km from the area added next at 45,9, so that
        // area's dwelling fence starts false.
        at(45.5, 9.5);
        store("work", 46, 10);
        monitoring(true);

        // After the name come latitude, longitude, radius 150 and then 60, which the dwelling
        // check below shows to be the seconds needed to dwell.
        Bundle add = GeofenceRequest.createAddModifyGeofenceBundle(host.app, "home", "45", "9", "150", "60");
        assertEquals(Activity.RESULT_OK, run(add).code);
        // home is read back as the second area, after work.
        assertEquals(45, db.getAreas(db.getReadableDatabase()).get(1).getCenter().getLatitude(), 1e-4);
        assertEquals(3, fences("home").size());
        assertEquals(FenceState.FALSE, query("home").getFenceStateMap().getFenceState("home_dwelling").getCurrentState());

        // The same name modifies rather than adds: there are still two areas, and the center moves
        // to where the device is.
        Bundle modify = GeofenceRequest.createAddModifyGeofenceBundle(host.app, "home", "45.5", "9.5", "150", "60");
        assertEquals(Activity.RESULT_OK, run(modify).code);
        assertEquals(2, db.getAreas(db.getReadableDatabase()).size());
        assertEquals(45.5, db.getAreas(db.getReadableDatabase()).get(1).getCenter().getLatitude(), 1e-4);
        assertEquals(FenceState.FALSE, query("home").getFenceStateMap().getFenceState("home_dwelling").getCurrentState());
        // Sixty seconds of looper time inside the area turns the dwelling fence true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(FenceState.TRUE, query("home").getFenceStateMap().getFenceState("home_dwelling").getCurrentState());

        assertEquals(Activity.RESULT_OK, run(GeofenceRequest.createDeleteGeofenceBundle(host.app, "home")).code);
        assertEquals(1, db.getAreas(db.getReadableDatabase()).size());
        assertTrue(fences("home").isEmpty());
        // Deleting home leaves work's three fences registered.
        assertEquals(3, fences("work").size());

        // Invalid names fail in the immediate answer with code 2, before any service runs.
        Host.Answer empty = host.fire(GeofenceRequest.createAddModifyGeofenceBundle(host.app, "", "45", "9", "150", "60"));
        assertEquals(2, empty.code);
        assertEquals(host.app.getString(R.string.name_empty), empty.vars.getString("%errmsg"));
        Host.Answer comma = host.fire(GeofenceRequest.createAddModifyGeofenceBundle(host.app, "a,b", "45", "9", "150", "60"));
        assertEquals(2, comma.code);
        assertEquals(host.app.getString(R.string.name_not_valid), comma.vars.getString("%errmsg"));

        // Adds MAX_AREAS - 1 areas; together with work the table is full, so adding home fails
        // with max_number_areas.
        for (int i = 1; i < AreaDbHelper.MAX_AREAS; i++)
            store("a" + i, 0, i);
        Host.Answer full = run(add);
        assertEquals(2, full.code);
        assertEquals(host.app.getString(R.string.max_number_areas), full.vars.getString("%errmsg"));
    }

    @Test
    public void crossingAnAreaAnswersTheEventCondition() {
        host.grantLocation();
        // The device starts 0.01 degrees north of the area, about 1.1 km away, well outside its
        // 100 m radius.
        at(45.01, 9);
        store("work", 46, 10);
        monitoring(true);
        assertEquals(Activity.RESULT_OK, run(GeofenceRequest.createAddModifyGeofenceBundle(host.app, "home", "45", "9", "100", "60")).code);
        // Adding the area while the device is outside sends no request.
        assertTrue(host.requestQueries.isEmpty());

        move(45, 9);
        // Entering sends exactly one REQUEST_QUERY.
        assertEquals(1, host.requestQueries.size());
        // Sixty seconds inside makes the dwelling fence fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Host.until(() -> true);
        // Moving back out triggers the exit fence.
        move(45.01, 9);

        List<Bundle> events = new ArrayList<>();
        int stateQueries = 0;
        // Event requests carry pass-through data; state requests carry none and name
        // QueryGeofenceState.
        for (Intent asked : host.requestQueries) {
            if (PluginHelper.PluginBundleHelper.hasBundle(asked.getExtras()))
                events.add(PluginHelper.PluginBundleHelper.getBundle(asked));
            else if (QueryGeofenceState.class.getName().equals(asked.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY")))
                stateQueries++;
        }
        // Dwelling turning true, then false, asks for the state conditions, without event data.
        assertEquals(2, stateQueries);
        // Events arrive in the order enter, dwelling, exit, matching codes 1, 4 and 2 and the
        // labels in the same order.
        assertEquals(3, events.size());
        int[] labels = {R.string.enter, R.string.dwelling, R.string.exit};
        String[] codes = {"1", "4", "2"};
        for (int i = 0; i < 3; i++) {
            Host.Answer answer = host.query(GeofenceEventQuery.createGeofenceEventBundle("home", new ArrayList<>(List.of(codes[i]))), events.get(i));
            assertEquals(16, answer.code);
            assertEquals(List.of("home"), answer.vars.getStringArrayList("%gtareas"));
            assertEquals(host.app.getString(labels[i]), answer.vars.getString("%gtevent"));
        }
        Bundle enter = GeofenceEventQuery.createGeofenceEventBundle("home", new ArrayList<>(List.of("1")));
        // The enter condition is unsatisfied both when given the exit event's data and when given
        // no data.
        assertEquals(17, host.query(enter, events.get(2)).code);
        assertEquals(17, host.query(enter, null).code);
    }

    @Test
    public void stateConditionFollowsTheDeviceLocation() {
        host.grantLocation();
        store("home", 45, 9);
        store("work", 46, 10);
        Bundle both = GeofenceStateQuery.createGeofenceStateBundle("home,work");
        at(45, 9);
        // With monitoring off the answer is unknown, even though the device is at home.
        assertEquals(18, host.query(both, null).code);

        monitoring(true);
        Host.Answer inside = host.query(both, null);
        // The device is inside home only, so home alone is listed; the state comes from the last
        // known fix.
        assertEquals(16, inside.code);
        assertEquals(List.of("home"), inside.vars.getStringArrayList("%gtareas"));
        at(47, 11);
        // At 47,11 the device is in neither area.
        assertEquals(17, host.query(both, null).code);
    }

    @Test
    public void missingPermissionNoticeOpensLocationSettings() throws Exception {
        // No permission is granted. The action still answers 3, but the service posts the
        // permission notice and sends no completion.
        assertEquals(3, host.fire(StatusChangeRequest.createStatusChangeBundle(host.app, true)).code);
        host.runServices();
        List<Notification> notices = shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, notices.size());
        assertTrue(host.completions.isEmpty());

        // Tapping sends the broadcast to NotificationReceiver, which opens the location settings
        // and clears the notice, as the next two asserts check.
        notices.get(0).contentIntent.send();
        Host.until(() -> shadowOf(host.app).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
        assertTrue(shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }
}
