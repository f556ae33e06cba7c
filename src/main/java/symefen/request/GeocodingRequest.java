/*
 * Builds and checks geocoding requests in two forms, chosen by the GEOCODING_ADDRESS_LOOKUP flag.
 * With the flag false the bundle carries an address string; with it true, it carries latitude and
 * longitude strings. isValid reads the flag first, then requires the keys of that form and a
 * minimum key count that matches what its builder writes: four for the address form, five for the
 * coordinate form.
 */
package symefen.request;

import android.content.Context;
import android.os.Bundle;

import symefen.util.AppVersion;

/**
 * Responsible for tests on a geocoding request.
 */
public class GeocodingRequest implements RequestVerifier {

    public static Bundle createAddressGeocodingBundle(final Context context,
                                                      final String address) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.example.symefen.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
        bundle.putString("com.example.symefen.extra.GEOCODING_ADDRESS", address);
        // False selects the address branch of isValid.
        bundle.putBoolean("com.example.symefen.extra.GEOCODING_ADDRESS_LOOKUP", false);
        bundle.putInt("com.example.symefen.extra.TYPE", RequestType.FIRE_GEOCODING.ordinal());
        return bundle;
    }

    public static Bundle createCoordGeocodingBundle(final Context context,
                                                    final String latitude,
                                                    final String longitude) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.example.symefen.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
        bundle.putString("com.example.symefen.extra.GEOCODING_LAT", latitude);
        bundle.putString("com.example.symefen.extra.GEOCODING_LON", longitude);
        // True selects the coordinate branch of isValid, which then needs both GEOCODING_LAT and
        // GEOCODING_LON.
        bundle.putBoolean("com.example.symefen.extra.GEOCODING_ADDRESS_LOOKUP", true);
        bundle.putInt("com.example.symefen.extra.TYPE", RequestType.FIRE_GEOCODING.ordinal());
        return bundle;
    }

    @Override
    public boolean isValid(Bundle extras) {
        if (extras == null) {
            return false;
        }

        // test keys
        if (!extras.containsKey("com.example.symefen.extra.GEOCODING_ADDRESS_LOOKUP")) {
            return false;
        }

        if (extras.getBoolean("com.example.symefen.extra.GEOCODING_ADDRESS_LOOKUP")) {
            if (!(extras.containsKey("com.example.symefen.extra.GEOCODING_LAT") &&
                    extras.containsKey("com.example.symefen.extra.GEOCODING_LON"))) {
                return false;
            }

            // test keyset size
            if (5 > extras.keySet().size()) {
                return false;
            }
        } else {
            if (!extras.containsKey("com.example.symefen.extra.GEOCODING_ADDRESS")) {
                return false;
            }

            // test keyset size
            if (4 > extras.keySet().size()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public RequestType getType() {
        return RequestType.FIRE_GEOCODING;
    }
}
