/*
 * Builds start and stop bundles for location requests and checks incoming ones: both kinds carry
 * the version code, the FIRE_LOCATION type ordinal and START, and a start bundle adds interval,
 * get-last and priority, with displacement optional. isValid picks the required keys by START and
 * then checks a minimum key count.
 */
package symefen.request;

import android.content.Context;
import android.os.Bundle;

import symefen.util.AppVersion;

/**
 * Responsible for tests on a location request.
 */
public class LocationRequest implements RequestVerifier {

    public enum LocationPriority {
        HIGH_PRECISION,
        BALANCED,
        LOW_POWER,
        NO_POWER
    }

    public static Bundle createStartLocationBundle(final Context context, final boolean getLast,
                                                   final String interval, final String displacement,
                                                   final LocationPriority priority) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.example.symefen.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
        // TYPE is the ordinal of RequestType.FIRE_LOCATION, so it depends on that enum's
        // declaration order.
        bundle.putInt("com.example.symefen.extra.TYPE", RequestType.FIRE_LOCATION.ordinal());
        bundle.putString("com.example.symefen.extra.INTERVAL", interval);
        // Displacement is optional and an empty string leaves the key out. A null value throws
        // here, because isEmpty is called on it.
        if (!displacement.isEmpty()) {
            bundle.putString("com.example.symefen.extra.DISPLACEMENT", displacement);
        }
        bundle.putBoolean("com.example.symefen.extra.GET_LAST", getLast);
        // Priority is sent as a LocationPriority ordinal, so reordering that enum changes its
        // meaning.
        bundle.putInt("com.example.symefen.extra.UPD_TYPE", priority.ordinal());
        // START picks which set of keys isValid requires.
        bundle.putBoolean("com.example.symefen.extra.START", true);
        return bundle;
    }

    /**
     * A stop bundle holds just version code, type and START set to false: three keys, the minimum
     * isValid asks for when START is false.
     */
    public static Bundle createStopLocationBundle(final Context context) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.example.symefen.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
        bundle.putInt("com.example.symefen.extra.TYPE", RequestType.FIRE_LOCATION.ordinal());
        bundle.putBoolean("com.example.symefen.extra.START", false);
        return bundle;
    }

    @Override
    public boolean isValid(Bundle extras) {
        if (extras == null) {
            return false;
        }

        // test keys
        if (!extras.containsKey("com.example.symefen.extra.START")) {
            // Without START the kind of request cannot be told, so the bundle is rejected.
            return false;
        }

        // getBoolean returns false for a non-boolean value, so such a bundle is checked as a stop
        // request.
        if (extras.getBoolean("com.example.symefen.extra.START")) {
            if (!(extras.containsKey("com.example.symefen.extra.INTERVAL") &&
                    extras.containsKey("com.example.symefen.extra.GET_LAST") &&
                    extras.containsKey("com.example.symefen.extra.UPD_TYPE"))) {
                return false;
            }

            // test keyset size
            if (6 > extras.keySet().size()) {
                // A start bundle from createStartLocationBundle has 6 keys (version code, type,
                // interval, get-last, priority, START), 7 with displacement, so fewer than 6 means
                // keys are missing; extra keys are not rejected.
                return false;
            }
        } else {
            // test keyset size
            if (3 > extras.keySet().size()) {
                // A stop bundle has version code, type and START, so fewer than 3 keys is
                // rejected; which keys they are beyond START is not checked.
                return false;
            }
        }

        return true;
    }

    @Override
    public RequestType getType() {
        return RequestType.FIRE_LOCATION;
    }
}
