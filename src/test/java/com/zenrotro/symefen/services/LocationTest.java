/*
 * Drives location tracking end to end. An action is fired and answers 3; Host then runs the
 * started services and collects the completion. Robolectric's ShadowLocationManager stands in for
 * the device: it records the update requests and delivers simulated fixes, which the app turns
 * into a REQUEST_QUERY broadcast. The test then queries the location condition with that
 * broadcast's data to read the fix as variables. Location permissions are granted before each
 * test.
 */
package com.zenrotro.symefen.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.zenrotro.symefen.Host;
import com.zenrotro.symefen.R;
import com.zenrotro.symefen.ui.QueryLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import plugin.PluginHelper;
import symefen.request.LocationQuery;
import symefen.request.LocationRequest;
import symefen.request.MonitorStatusRequest;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private final Host host = new Host();
    private ShadowLocationManager device;

    @Before
    public void setUp() {
        host.grantLocation();
        device = shadowOf(host.app.getSystemService(LocationManager.class));
    }

    private Host.Answer run(Bundle bundle) {
        // 3 means the result comes later. runServices must run before awaitCompletion, because the
        // service sends the completion.
        assertEquals(3, host.fire(bundle).code);
        host.runServices();
        return host.awaitCompletion();
    }

    private Host.Answer start() {
        // "30" and "10" become a 30 000 ms interval and a 10 m minimum distance, as
        // updatesReachTheLocationCondition checks. false selects continuous updates; true reads
        // the last location once, as lastLocationAnswersTheFixOrAnError shows.
        return run(LocationRequest.createStartLocationBundle(host.app, false, "30", "10",
                LocationRequest.LocationPriority.HIGH_PRECISION));
    }

    private String status() {
        return host.fire(MonitorStatusRequest.createMonitorStatusBundle(1)).vars.getString("%gtstatus");
    }

    private static Location fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // A fixed time lets %gttime be compared as the string "1700000000000".
        fix.setTime(1_700_000_000_000L);
        fix.setAccuracy(5);
        return fix;
    }

    @Test
    public void updatesReachTheLocationCondition() {
        Bundle condition = LocationQuery.createLocationQueryBundle(host.app);
        assertEquals(Activity.RESULT_OK, start().code);
        assertEquals("true", status());
        android.location.LocationRequest request = device.getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        assertEquals(30_000, request.getIntervalMillis());
        assertEquals(10, request.getMinUpdateDistanceMeters(), 0);
        // Before any fix arrives, the condition is unsatisfied.
        assertEquals(17, host.query(condition, null).code);

        device.simulateLocation(fix(45.5, 9.25));
        // A fix makes the app ask the host to query; the test waits for that broadcast.
        Host.until(() -> host.requestQueries.size() == 1);
        Intent asked = host.requestQueries.get(0);
        assertEquals(QueryLocation.class.getName(), asked.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"));
        // Passing back the REQUEST_QUERY's data makes the receiver answer with that fix; with null
        // it answered 17 above.
        Host.Answer answer = host.query(condition, PluginHelper.PluginBundleHelper.getBundle(asked));
        assertEquals(16, answer.code);
        assertEquals("45.5", answer.vars.getString("%gtlatitude"));
        assertEquals("9.25", answer.vars.getString("%gtlongitude"));
        assertEquals("1700000000000", answer.vars.getString("%gttime"));
        assertEquals("5.0", answer.vars.getString("%gtaccuracy"));
        // Speed was never set on the fix, so no %gtspeed comes back.
        assertNull(answer.vars.getString("%gtspeed"));
    }

    @Test
    public void lastLocationAnswersTheFixOrAnError() {
        Bundle last = LocationRequest.createStartLocationBundle(host.app, true, "30", "",
                LocationRequest.LocationPriority.BALANCED);
        Host.Answer none = run(last);
        // With no last known fix, the action fails with code 2 and the no_location text in
        // %errmsg.
        assertEquals(2, none.code);
        assertEquals(host.app.getString(R.string.no_location), none.vars.getString("%errmsg"));

        Location fix = fix(41.9, 12.5);
        fix.setAltitude(20);
        // The fix is set only on the network provider, and a balanced read still finds it there.
        device.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        Host.Answer known = run(last);
        assertEquals(Activity.RESULT_OK, known.code);
        assertEquals("41.9", known.vars.getString("%gtlatitude"));
        assertEquals("12.5", known.vars.getString("%gtlongitude"));
        assertEquals("1700000000000", known.vars.getString("%gttime"));
        assertEquals("20.0", known.vars.getString("%gtaltitude"));
        // Bearing was never set, so the key is absent rather than empty.
        assertFalse(known.vars.containsKey("%gtbearing"));
    }

    @Test
    public void stopEndsTheUpdates() {
        Bundle stop = LocationRequest.createStopLocationBundle(host.app);
        // Stopping while nothing is running still succeeds.
        assertEquals(Activity.RESULT_OK, run(stop).code);
        start();
        assertEquals(Activity.RESULT_OK, run(stop).code);
        assertEquals("false", status());
        assertFalse(LocationHelperService.isLocationTracking(host.app));
        // Stopping must remove the update PendingIntent itself, not just clear the status. After
        // that a simulated fix reaches nothing, and no REQUEST_QUERY follows.
        assertTrue(device.getLocationUpdatePendingIntents().isEmpty());
        device.simulateLocation(fix(45.5, 9.25));
        // One idle gives any delivery the chance to happen before the check.
        Host.until(() -> true);
        assertTrue(host.requestQueries.isEmpty());
    }
}
