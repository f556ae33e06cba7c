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
     * Returns {@link FenceState#TRUE}, {@link FenceState#FALSE} or {@link FenceState#UNKNOWN} for
     * the given location, which may be null when none is known.
     */
    abstract int stateAt(Location location);
}
