/*
 * Builds and checks geofence requests of two subtypes, told apart by the enum name stored under
 * SUB_TYPE. Add/modify bundles carry the name, origin coordinates, radius and loitering delay as
 * strings, eight keys in all; delete bundles carry only the name, four keys. isValid needs
 * SUB_TYPE and GEOFENCE_NAME, then checks the add/modify keys and count only when SUB_TYPE names
 * that subtype; every other value is checked against the smaller count.
 */
package symefen.request;

import android.content.Context;
import android.os.Bundle;

import symefen.util.AppVersion;

/**
 * Responsible for tests on a geofence request.
 */
public class GeofenceRequest implements RequestVerifier {

    /**
     * Stored by name, so renaming a constant changes the value the builders write and isValid
     * compares against.
     */
    public enum GeofenceSubType {
        ADD_MODIFY_GEOFENCE,
        DELETE_GEOFENCE
    }

    public static Bundle createDeleteGeofenceBundle(final Context context, final String geofenceName) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.example.symefen.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
        bundle.putInt("com.example.symefen.extra.TYPE", RequestType.FIRE_GEOFENCE.ordinal());
        // Written with name(), which isValid compares through toString(); the two agree here
        // because the enum does not override toString.
        bundle.putString("com.example.symefen.extra.SUB_TYPE", GeofenceSubType.DELETE_GEOFENCE.name());
        bundle.putString("com.example.symefen.extra.GEOFENCE_NAME", geofenceName);
        return bundle;
    }

    public static Bundle createAddModifyGeofenceBundle(final Context context,
                                                       final String geofence,
                                                       final String latitude,
                                                       final String longitude,
                                                       final String radius,
                                                       final String loiteringDelay) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.example.symefen.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
        bundle.putInt("com.example.symefen.extra.TYPE", RequestType.FIRE_GEOFENCE.ordinal());
        bundle.putString("com.example.symefen.extra.SUB_TYPE", GeofenceSubType.ADD_MODIFY_GEOFENCE.name());
        bundle.putString("com.example.symefen.extra.GEOFENCE_NAME", geofence);
        bundle.putString("com.example.symefen.extra.ORIG_LAT", latitude);
        bundle.putString("com.example.symefen.extra.ORIG_LON", longitude);
        bundle.putString("com.example.symefen.extra.RADIUS", radius);
        bundle.putString("com.example.symefen.extra.LOITERING_DELAY", loiteringDelay);
        return bundle;
    }

    @Override
    public boolean isValid(Bundle extras) {
        if (extras == null) {
            return false;
        }

        // test keys
        if (!(extras.containsKey("com.example.symefen.extra.SUB_TYPE") &&
                extras.containsKey("com.example.symefen.extra.GEOFENCE_NAME"))) {
            return false;
        }

        // Any value other than ADD_MODIFY_GEOFENCE, DELETE_GEOFENCE included, falls to the else
        // branch and is checked only by key count.
        if (GeofenceSubType.ADD_MODIFY_GEOFENCE.toString().equals(
                extras.getString("com.example.symefen.extra.SUB_TYPE", ""))) {
            if (!(extras.containsKey("com.example.symefen.extra.ORIG_LAT") &&
                    extras.containsKey("com.example.symefen.extra.ORIG_LON") &&
                    extras.containsKey("com.example.symefen.extra.RADIUS") &&
                    extras.containsKey("com.example.symefen.extra.LOITERING_DELAY"))) {
                return false;
            }

            // test keyset size
            if (8 > extras.keySet().size()) {
                return false;
            }
        } else {
            // test keyset size
            if (4 > extras.keySet().size()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public RequestType getType() {
        return RequestType.FIRE_GEOFENCE;
    }
}
