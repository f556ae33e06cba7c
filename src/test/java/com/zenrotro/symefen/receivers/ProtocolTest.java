/*
 * Checks the immediate answers of FireReceiver and QueryReceiver through Host. The distance and
 * monitor-status actions answer at once with RESULT_OK and variables. Malformed or misdirected
 * requests get no answer, or an unsatisfied or unknown result. No location permission is granted
 * here.
 */
package com.zenrotro.symefen.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.zenrotro.symefen.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import plugin.PluginHelper;
import symefen.request.DistanceRequest;
import symefen.request.GeofenceStateQuery;
import symefen.request.MonitorStatusRequest;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    private final Host host = new Host();

    @Test
    public void distanceIsAnsweredInMetres() {
        Host.Answer answer = host.fire(DistanceRequest.createDistanceBundle(host.app, "45.4642", "9.1900", "41.9028", "12.4964"));
        assertEquals(Activity.RESULT_OK, answer.code);
        // %gtdistance is in metres. The two points are about 477 km apart in a straight line, so
        // the test divides by 1000 and allows 1 km either way.
        assertEquals(477, Float.parseFloat(answer.vars.getString("%gtdistance")) / 1000, 1);
        // A coordinate that is not a number yields no variables at all.
        assertTrue(host.fire(DistanceRequest.createDistanceBundle(host.app, "north", "9.19", "41.9", "12.4")).vars.isEmpty());
    }

    @Test
    public void monitorStatusReadsEachMonitor() {
        // Type 1 reads the location-updates monitor, the same type LocationTest uses.
        assertEquals("false", status(1));
        // the marker LocationHelperService keeps while location updates run
        PendingIntent.getBroadcast(host.app, 0, new Intent(host.app, LocationReceiver.class), PendingIntent.FLAG_MUTABLE);
        // Only the existence of that PendingIntent is checked, so creating an equal one flips the
        // status without starting anything.
        assertEquals("true", status(1));
        // Type 0 is unaffected by that marker.
        assertEquals("false", status(0));
    }

    private String status(int type) {
        Host.Answer answer = host.fire(MonitorStatusRequest.createMonitorStatusBundle(type));
        assertEquals(Activity.RESULT_OK, answer.code);
        return answer.vars.getString("%gtstatus");
    }

    @Test
    public void rejectedRequestsAreLeftOrUnsatisfied() {
        Bundle distance = DistanceRequest.createDistanceBundle(host.app, "1", "2", "3", "4");
        // With the version extra overwritten by this string, FireReceiver leaves the broadcast
        // unanswered: the code stays 0, the initial code that ordered sends.
        distance.putString("com.example.symefen.extra.INT_VERSION_CODE", "64");
        Host.Answer left = host.fire(distance);
        assertEquals(0, left.code);
        assertTrue(left.vars.isEmpty());
        // An action bundle sent as a condition query is answered 17, unsatisfied.
        assertEquals(17, host.query(DistanceRequest.createDistanceBundle(host.app, "1", "2", "3", "4"), null).code);
        // a valid condition, answered 18 while monitoring is off, but 17 under another action
        Bundle condition = GeofenceStateQuery.createGeofenceStateBundle("home");
        assertEquals(18, host.query(condition, null).code);
        assertEquals(17, host.ordered(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setClass(host.app, QueryReceiver.class).putExtra(PluginHelper.EXTRA_BUNDLE, condition)).code);
    }
}
