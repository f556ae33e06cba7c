/*
 * Builds a location query holding only the app's version code and the QUERY_LOCATION type. isValid
 * accepts every bundle, null included, so only RequestValidator's shared checks apply.
 */
package symefen.request;

import android.content.Context;
import android.os.Bundle;

import symefen.util.AppVersion;

/**
 * Responsible for tests on a location query.
 */
public class LocationQuery implements RequestVerifier {

    public static Bundle createLocationQueryBundle(final Context context) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.example.symefen.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
        bundle.putInt("com.example.symefen.extra.TYPE", RequestType.QUERY_LOCATION.ordinal());
        return bundle;
    }

    @Override
    public RequestType getType() {
        return RequestType.QUERY_LOCATION;
    }

    @Override
    public boolean isValid(Bundle b) {
        // This query requires no key of its own.
        return true;
    }
}
