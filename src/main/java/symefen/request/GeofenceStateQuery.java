/*
 * Builds and checks queries for the state of named geofences. The builder writes the GEOFENCES
 * string with a fixed version code and the type, and isValid needs GEOFENCES plus at least three
 * keys.
 */
package symefen.request;

import android.os.Bundle;

/**
 * Responsible for tests on a geofence state query.
 */
public class GeofenceStateQuery implements RequestVerifier {

    public static Bundle createGeofenceStateBundle(final String geofenceName) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.example.symefen.extra.INT_VERSION_CODE", 64);
        bundle.putString("com.example.symefen.extra.GEOFENCES", geofenceName);
        bundle.putInt("com.example.symefen.extra.TYPE", RequestType.QUERY_GEOFENCE_STATE.ordinal());
        return bundle;
    }

    @Override
    public boolean isValid(Bundle extras) {
        if (extras == null) {
            return false;
        }

        // test keys
        if (!extras.containsKey("com.example.symefen.extra.GEOFENCES")) {
            return false;
        }

        // test keyset size
        if (3 > extras.keySet().size()) {
            return false;
        }

        return true;
    }

    @Override
    public RequestType getType() {
        return RequestType.QUERY_GEOFENCE_STATE;
    }
}
