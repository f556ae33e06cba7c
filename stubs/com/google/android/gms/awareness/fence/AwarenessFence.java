// Stand-in for Google Play services' awareness fence type (the on-device service is not available
// here): a fence that can tell its state for a given location.
package com.google.android.gms.awareness.fence;

import android.location.Location;

/**
 * A condition whose state the fence client works out.
 */
public abstract class AwarenessFence {

    AwarenessFence() {
    }

    /**
     * Follows the device to the given location, which may be null when none is known, and returns
     * {@link FenceState#TRUE}, {@link FenceState#FALSE} or {@link FenceState#UNKNOWN}. A fence whose
     * state will change with time alone posts {@code recheck} on the main looper for that moment.
     */
    abstract int stateAt(Location location, Runnable recheck);
}
