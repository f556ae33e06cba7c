/*
 * Builds and checks requests for the distance between two checkpoints whose coordinates travel as
 * strings. createDistanceBundle writes six keys: version code, type and the four coordinates.
 * isValid demands the four coordinate keys and a total of six or seven keys, so one extra key is
 * tolerated but not more.
 */
package symefen.request;

import android.content.Context;
import android.os.Bundle;

import symefen.util.AppVersion;

/**
 * Responsible for tests on a distance request.
 */
public class DistanceRequest implements RequestVerifier {

    public static Bundle createDistanceBundle(final Context context,
                                              final String checkPointALatitude,
                                              final String checkPointALongitude,
                                              final String checkPointBLatitude,
                                              final String checkPointBLongitude) {
        Bundle bundle = new Bundle();
        // The version code comes from the running app via AppVersion, unlike the fixed value some
        // other builders write.
        bundle.putInt("com.example.symefen.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
        bundle.putString("com.example.symefen.extra.DISTANCE_A_LAT", checkPointALatitude);
        bundle.putString("com.example.symefen.extra.DISTANCE_A_LON", checkPointALongitude);
        bundle.putString("com.example.symefen.extra.DISTANCE_B_LAT", checkPointBLatitude);
        bundle.putString("com.example.symefen.extra.DISTANCE_B_LON", checkPointBLongitude);
        bundle.putInt("com.example.symefen.extra.TYPE", RequestType.FIRE_DISTANCE.ordinal());
        return bundle;
    }

    @Override
    public boolean isValid(Bundle extras) {
        if (extras == null) {
            return false;
        }

        // test keys
        if (!(extras.containsKey("com.example.symefen.extra.DISTANCE_A_LAT") &&
                extras.containsKey("com.example.symefen.extra.DISTANCE_A_LON") &&
                extras.containsKey("com.example.symefen.extra.DISTANCE_B_LAT") &&
                extras.containsKey("com.example.symefen.extra.DISTANCE_B_LON"))) {
            return false;
        }

        // test keyset size
        if (6 != extras.keySet().size() && 7 != extras.keySet().size()) {
            return false;
        }

        return true;
    }

    @Override
    public RequestType getType() {
        return RequestType.FIRE_DISTANCE;
    }
}
