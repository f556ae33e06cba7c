package symefen.request;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

/**
 * Responsible for tests on request bundles.
 */
public final class RequestValidator {

    /**
     * Keyed by RequestType ordinal, which matches the TYPE int in request bundles.
     */
    private SparseArray<RequestVerifier> verifiers;

    /**
     * c'tor
     * @param forSimpleRequests if true, validator checks action requests, otherwise query requests
     */
    public RequestValidator(boolean forSimpleRequests) {
        verifiers = new SparseArray<>();

        // Action and query verifiers are kept apart, so a type from the other group finds no
        // verifier and is rejected.
        if (forSimpleRequests) {
            RequestVerifier verifier = new StatusChangeRequest();
            // One verifier per type; a second one with the same type would replace the first.
            verifiers.put(verifier.getType().ordinal(), verifier);

            verifier = new GeocodingRequest();
            verifiers.put(verifier.getType().ordinal(), verifier);

            verifier = new DistanceRequest();
            verifiers.put(verifier.getType().ordinal(), verifier);

            verifier = new LocationRequest();
            verifiers.put(verifier.getType().ordinal(), verifier);

            verifier = new GeofenceRequest();
            verifiers.put(verifier.getType().ordinal(), verifier);

            verifier = new CompassRequest();
            verifiers.put(verifier.getType().ordinal(), verifier);

            verifier = new MonitorStatusRequest();
            verifiers.put(verifier.getType().ordinal(), verifier);

            verifier = new OrientationRequest();
            verifiers.put(verifier.getType().ordinal(), verifier);
        } else {
            RequestVerifier verifier = new GeofenceEventQuery();
            verifiers.put(verifier.getType().ordinal(), verifier);

            verifier = new GeofenceStateQuery();
            verifiers.put(verifier.getType().ordinal(), verifier);

            verifier = new LocationQuery();
            verifiers.put(verifier.getType().ordinal(), verifier);
        }
    }

    /**
     * Performs validation of request bundle
     * @param extras request bundle
     * @return true if valid
     */
    public boolean validate(Bundle extras) {
        if (extras == null) {
            return false;
        }

        // test general properties
        // test request type key
        if (!extras.containsKey("com.example.symefen.extra.TYPE")) {
            return false;
        }

        // test if version code is available
        if (!extras.containsKey("com.example.symefen.extra.INT_VERSION_CODE")) {
            return false;
        }

        // version code must be stored as an int, otherwise the two defaults differ
        if (extras.getInt("com.example.symefen.extra.INT_VERSION_CODE", 0)
                != extras.getInt("com.example.symefen.extra.INT_VERSION_CODE", 1)) {
            return false;
        }

        // test type properties
        int type = extras.getInt("com.example.symefen.extra.TYPE", -1);
        if (-1 == type) {
            Log.e("SymeFen", "no verifier found for type " + type);
            return false;
        }

        // Ordinals outside RequestType, or not registered in this mode, end here.
        RequestVerifier verifier = verifiers.get(type);
        if (null == verifier) {
            Log.e("SymeFen", "no verifier found for type " + type);
            return false;
        }

        // Per-type key counts include TYPE and the version code checked above.
        return verifier.isValid(extras);
    }
}
