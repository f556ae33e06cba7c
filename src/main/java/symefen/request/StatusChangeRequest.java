/*
 * Builds and checks requests that switch a status on or off. The status is a boolean under STATUS,
 * stored next to the app's version code and the STATUS_CHANGE type, and isValid needs STATUS and
 * at least three keys.
 */
package symefen.request;

import android.content.Context;
import android.os.Bundle;

import symefen.util.AppVersion;

/**
 * Responsible for tests on a status change request.
 */
public class StatusChangeRequest implements RequestVerifier {

    public static Bundle createStatusChangeBundle(final Context context,
                                                  final boolean status) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.example.symefen.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
        bundle.putInt("com.example.symefen.extra.TYPE", RequestType.STATUS_CHANGE.ordinal());
        bundle.putBoolean("com.example.symefen.extra.STATUS", status);
        return bundle;
    }

    @Override
    public boolean isValid(Bundle extras) {
        if (extras == null) {
            return false;
        }

        // test keys
        if (!extras.containsKey("com.example.symefen.extra.STATUS")) {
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
        return RequestType.STATUS_CHANGE;
    }
}
