/*
 * Robolectric tests of RequestValidator on bundles built by the request classes' own factory
 * methods: general rules on the type and version keys, then the keys each request type must carry
 * and no others. The constructor flag changes which types pass: with false, a location query is
 * valid but a distance request is not.
 */
package symefen.request;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import plugin.PluginHelper;

@RunWith(RobolectricTestRunner.class)
public class RequestValidatorTest {

    /**
     * Prefix of every extra key removed or set in these tests.
     */
    private static final String X = "com.example.symefen.extra.";

    /**
     * Built with true, the setting under which distance, monitor status and geocoding bundles
     * below are valid.
     */
    private final RequestValidator actions = new RequestValidator(true);

    private static Bundle distance() {
        return DistanceRequest.createDistanceBundle(RuntimeEnvironment.getApplication(), "1", "2", "3", "4");
    }

    private boolean validWithout(Bundle b, String key) {
        b.remove(key);
        return actions.validate(b);
    }

    @Test
    public void generalRules() {
        assertFalse(actions.validate(null));
        assertFalse(validWithout(distance(), X + "TYPE"));
        assertFalse(validWithout(distance(), X + "INT_VERSION_CODE"));
        Bundle b = distance();
        // FIRE_CURRENT_PLACES and an out-of-range ordinal such as 99 are both rejected.
        b.putInt(X + "TYPE", RequestType.FIRE_CURRENT_PLACES.ordinal());
        assertFalse(actions.validate(b));
        b.putInt(X + "TYPE", 99);
        assertFalse(actions.validate(b));
        assertTrue(new RequestValidator(false).validate(LocationQuery.createLocationQueryBundle(RuntimeEnvironment.getApplication())));
        assertFalse(new RequestValidator(false).validate(distance()));
    }

    @Test
    public void keysOfEachType() {
        Bundle b = distance();
        // Naming an existing key in EXTRA_REPLACE_KEYS keeps the bundle valid, while any
        // unexpected extra key, here other, makes it invalid.
        b.putString(PluginHelper.EXTRA_REPLACE_KEYS, X + "DISTANCE_A_LAT");
        assertTrue(actions.validate(b));
        b.putString("other", "");
        assertFalse(actions.validate(b));
        assertFalse(validWithout(distance(), X + "DISTANCE_B_LON"));
        assertFalse(validWithout(MonitorStatusRequest.createMonitorStatusBundle(0), X + "MONITOR_TYPE"));
        b = GeocodingRequest.createCoordGeocodingBundle(RuntimeEnvironment.getApplication(), "1", "2");
        assertTrue(actions.validate(b));
        assertFalse(validWithout(b, X + "GEOCODING_LON"));
        b = GeocodingRequest.createAddressGeocodingBundle(RuntimeEnvironment.getApplication(), "Rome");
        assertTrue(actions.validate(b));
        assertFalse(validWithout(b, X + "GEOCODING_ADDRESS"));
    }
}
