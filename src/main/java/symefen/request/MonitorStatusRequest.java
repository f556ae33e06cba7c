/*
 * Builds and checks requests for a monitor's status. The monitor is identified by an int under
 * MONITOR_TYPE, stored next to a fixed version code and the type, and isValid needs MONITOR_TYPE
 * and at least three keys.
 */
package symefen.request;

import android.os.Bundle;

/**
 * Responsible for tests on a request to query the status of a location monitor.
 */
public class MonitorStatusRequest implements RequestVerifier {

    public static Bundle createMonitorStatusBundle(int monitorId) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.example.symefen.extra.INT_VERSION_CODE", 64);
        bundle.putInt("com.example.symefen.extra.TYPE", RequestType.FIRE_QUERY_MONITOR_STATUS.ordinal());
        bundle.putInt("com.example.symefen.extra.MONITOR_TYPE", monitorId);
        return bundle;
    }

    @Override
    public boolean isValid(Bundle extras) {
        if (extras == null) {
            return false;
        }

        // test keys
        if (!extras.containsKey("com.example.symefen.extra.MONITOR_TYPE")) {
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
        return RequestType.FIRE_QUERY_MONITOR_STATUS;
    }
}
