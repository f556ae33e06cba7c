/*
 * Builds a bare compass request bundle holding only a version code and the READ_COMPASS type, and
 * accepts any non-null bundle with at least those two keys.
 */
package symefen.request;

import android.os.Bundle;

/**
 * Responsible for tests on a compass request.
 */
public class CompassRequest implements RequestVerifier {

    public static Bundle createCompassBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("com.example.symefen.extra.INT_VERSION_CODE", 64);
        bundle.putInt("com.example.symefen.extra.TYPE", RequestType.READ_COMPASS.ordinal());
        return bundle;
    }

    @Override
    public RequestType getType() {
        return RequestType.READ_COMPASS;
    }

    @Override
    public boolean isValid(Bundle extras) {
        if (extras == null) {
            return false;
        }

        // test keyset size
        if (2 > extras.keySet().size()) {
            return false;
        }

        return true;
    }
}
