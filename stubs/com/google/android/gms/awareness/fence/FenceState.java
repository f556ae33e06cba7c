// Stand-in for Google Play services' fence state (the on-device service is not available here).
// extract reads the extras "com.google.android.gms.awareness.fence.extra.FENCE_KEY" (String) and
// "com.google.android.gms.awareness.fence.extra.CURRENT_STATE" (int), as a host or test sends them.
package com.google.android.gms.awareness.fence;

import android.content.Intent;

/**
 * The state of one fence, from a query or from a fence broadcast.
 */
public final class FenceState {

    public static final int UNKNOWN = 0;
    public static final int FALSE = 1;
    public static final int TRUE = 2;

    /** Intent extra holding the fence key (String). */
    public static final String EXTRA_FENCE_KEY =
            "com.google.android.gms.awareness.fence.extra.FENCE_KEY";
    /** Intent extra holding the current state (int: UNKNOWN, FALSE or TRUE). */
    public static final String EXTRA_CURRENT_STATE =
            "com.google.android.gms.awareness.fence.extra.CURRENT_STATE";

    private final String fenceKey;
    /**
     * Only the current state is kept; Play services' FenceState also reports the previous state
     * and the time of the last change.
     */
    private final int currentState;

    FenceState(String fenceKey, int currentState) {
        this.fenceKey = fenceKey;
        this.currentState = currentState;
    }

    /**
     * Reads the fence key and state from a fence broadcast; a missing state reads as UNKNOWN.
     */
    public static FenceState extract(Intent intent) {
        return new FenceState(intent.getStringExtra(EXTRA_FENCE_KEY),
                intent.getIntExtra(EXTRA_CURRENT_STATE, UNKNOWN));
    }

    public String getFenceKey() {
        return fenceKey;
    }

    public int getCurrentState() {
        return currentState;
    }
}
