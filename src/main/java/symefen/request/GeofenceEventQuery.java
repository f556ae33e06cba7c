/*
 * Builds and checks geofence event queries carrying a geofences string and a list of condition
 * strings. The builder writes four keys with a fixed version code of 64. isValid requires both
 * payload keys plus at least four keys overall, so extra keys are accepted.
 */
package symefen.request;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Responsible for tests on a geofence event query.
 */
public class GeofenceEventQuery implements RequestVerifier {

    public static Bundle createGeofenceEventBundle(String enterGeofences, ArrayList<String> conditions) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.example.symefen.extra.INT_VERSION_CODE", 64);
        bundle.putStringArrayList("com.example.symefen.extra.CONDITIONS", conditions);
        bundle.putString("com.example.symefen.extra.GEOFENCES", enterGeofences);
        bundle.putInt("com.example.symefen.extra.TYPE", RequestType.QUERY_GEOFENCE_EVENT.ordinal());
        return bundle;
    }

    @Override
    public boolean isValid(Bundle extras) {
        if (extras == null) {
            return false;
        }

        // test keys
        if (!extras.containsKey("com.example.symefen.extra.CONDITIONS")) {
            return false;
        }

        if (!extras.containsKey("com.example.symefen.extra.GEOFENCES")) {
            return false;

        }

        // test keyset size
        if (4 > extras.keySet().size()) {
            return false;
        }

        return true;
    }

    @Override
    public RequestType getType() {
        return RequestType.QUERY_GEOFENCE_EVENT;
    }
}
