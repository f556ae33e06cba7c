/*
 * Checks the one-shot lookup and sensor actions, each run as a service whose result arrives in a
 * completion broadcast. Geocoding goes through the Places shadow, seeded with one address in
 * setUp. Sensor readings come from ShadowSensorManager, so a sensor exists only once a test adds
 * it. Events reach the service only after it has registered a listener. The run helper keeps that
 * order: fire, start the service, wait for a listener, send the events, then wait for the service
 * to stop itself.
 */
package com.zenrotro.symefen.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.zenrotro.symefen.Host;
import com.zenrotro.symefen.Places;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;
import java.util.Locale;

import symefen.request.CompassRequest;
import symefen.request.GeocodingRequest;
import symefen.request.OrientationRequest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Places.class)
public class LookupAndSensorTest {

    private final Host host = new Host();
    private final SensorManager sensorManager = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
    private final ShadowSensorManager sensors = shadowOf(sensorManager);

    @Before
    public void setUp() {
        host.grantLocation();
        Address duomo = new Address(Locale.ITALY);
        duomo.setFeatureName("Duomo di Milano");
        duomo.setAddressLine(0, "Piazza del Duomo");
        duomo.setAddressLine(1, "20122 Milano");
        duomo.setCountryName("Italia");
        duomo.setCountryCode("IT");
        duomo.setLocality("Milano");
        duomo.setPhone("02 361691");
        duomo.setPostalCode("20122");
        duomo.setUrl("https://duomomilano.it");
        duomo.setLatitude(45.4641);
        duomo.setLongitude(9.1919);
        // The static list is replaced in every test, so values left by another test class do not
        // carry over.
        Places.known = List.of(duomo);
    }

    /** Fires the action, runs the service it starts, feeds it events {sensor type, x, y, z}; the answer. */
    private Host.Answer run(Bundle bundle, float[]... events) {
        assertEquals(3, host.fire(bundle).code);
        // The service is started by hand rather than through runServices, because events must be
        // sent while it is still running.
        var service = host.startNextService();
        if (events.length > 0) {
            // Events sent before any listener is registered would reach no one.
            Host.until(() -> !sensors.getListeners().isEmpty());
            for (float[] e : events) {
                // e[0] holds the sensor type as a float and is cast back to pick the default
                // sensor; the other three values are x, y and z.
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(sensorManager.getDefaultSensor((int) e[0])).setValues(new float[] {e[1], e[2], e[3]}).build());
            }
        }
        host.awaitDone(service);
        return host.awaitCompletion();
    }

    @Test
    public void addressLookup() {
        Host.Answer answer = run(GeocodingRequest.createCoordGeocodingBundle(host.app, "45.4641", "9.1919"));
        assertEquals(Activity.RESULT_OK, answer.code);
        // Address lines are joined with the platform line separator.
        assertEquals("Piazza del Duomo" + System.lineSeparator() + "20122 Milano", answer.vars.getString("%gtaddress"));
        assertEquals("Italia IT Milano 02 361691 20122 https://duomomilano.it", String.join(" ",
                answer.vars.getString("%gtcountryname"), answer.vars.getString("%gtcountrycode"), answer.vars.getString("%gtlocality"),
                answer.vars.getString("%gtphone"), answer.vars.getString("%gtpostalcode"), answer.vars.getString("%gturl")));
        // 0,0 lies far outside the 0.001-degree match window around the only known address, so the
        // service fails with code 2.
        answer = run(GeocodingRequest.createCoordGeocodingBundle(host.app, "0", "0"));
        assertEquals(2, answer.code);
        assertEquals("No address found", answer.vars.getString("%errmsg"));
        // A latitude that is not a number fails in the immediate answer, and the null check shows
        // that no service was started.
        assertEquals(2, host.fire(GeocodingRequest.createCoordGeocodingBundle(host.app, "north", "9")).code);
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void coordinateLookup() {
        Host.Answer answer = run(GeocodingRequest.createAddressGeocodingBundle(host.app, "Duomo di Milano"));
        assertEquals(Activity.RESULT_OK, answer.code);
        assertEquals("45.4641", answer.vars.getString("%gtaddresslat"));
        assertEquals("9.1919", answer.vars.getString("%gtaddresslon"));
        answer = run(GeocodingRequest.createAddressGeocodingBundle(host.app, "Atlantis"));
        assertEquals(2, answer.code);
        assertEquals("No address found", answer.vars.getString("%errmsg"));
    }

    @Test
    public void compassGivesMagneticAndTrueNorth() {
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // With only an accelerometer present, the compass action fails with code 2.
        assertEquals(2, run(CompassRequest.createCompassBundle()).code);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.4641);
        fix.setLongitude(9.1919);
        // The fix sits where the declination below is computed, so the true-north correction uses
        // the same place.
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // lying flat, the field's horizontal part points 45 degrees off the device's y axis
        Host.Answer answer = run(CompassRequest.createCompassBundle(),
                new float[] {Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f}, new float[] {Sensor.TYPE_MAGNETIC_FIELD, -20, 20, -40});
        assertEquals(Activity.RESULT_OK, answer.code);
        // Expected values are formatted to one decimal in the default locale, so the decimal
        // separator matches the app's output.
        assertEquals(String.format(Locale.getDefault(), "%.1f", 45.0), answer.vars.getString("%gtmagnorth"));
        // True north adds the declination for that place and the current time at zero altitude.
        // The test recomputes it the same way because the value shifts with the date.
        float declination = new GeomagneticField(45.4641f, 9.1919f, 0, System.currentTimeMillis()).getDeclination();
        assertEquals(String.format(Locale.getDefault(), "%.1f", 45.0 + declination), answer.vars.getString("%gttruenorth"));
    }

    @Test
    public void orientationReadsTheZAxis() {
        // No accelerometer has been added yet, so the first run fails.
        assertEquals(2, run(OrientationRequest.createOrientationBundle()).code);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Host.Answer answer = run(OrientationRequest.createOrientationBundle(), new float[] {Sensor.TYPE_ACCELEROMETER, 0.3f, 0.2f, -9.6f});
        assertEquals(Activity.RESULT_OK, answer.code);
        // The z value -9.6 comes back rounded to a whole number, -10.
        assertEquals("-10", answer.vars.getString("%gtzaxis"));
        // without location permission it fails once and reads nothing
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals(2, run(OrientationRequest.createOrientationBundle()).code);
        // run already took the one failure completion; the empty list shows that no second answer
        // followed.
        assertTrue(host.completions.isEmpty());
    }
}
