/*
 * Builds a bare orientation request with only a fixed version code and the FIRE_ORIENTATION type,
 * and accepts any non-null bundle holding at least two keys.
 */
package symefen.request;

import android.os.Bundle;

/**
 * Responsible for tests on a (device) orientation request.
 */
public class OrientationRequest implements RequestVerifier {

    public static Bundle createOrientationBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("com.example.symefen.extra.INT_VERSION_CODE", 64);
        bundle.putInt("com.example.symefen.extra.TYPE", RequestType.FIRE_ORIENTATION.ordinal());
        return bundle;
    }

    @Override
    public RequestType getType() {
        return RequestType.FIRE_ORIENTATION;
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
