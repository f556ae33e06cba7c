// Stand-in for Google Play services' fence query request (the on-device service is not available
// here): the keys to ask about, evaluated against a location by FenceClient.
package com.google.android.gms.awareness.fence;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks for the current state of some registered fences.
 */
public final class FenceQueryRequest {

    private final List<String> keys;

    private FenceQueryRequest(Collection<String> keys) {
        this.keys = new ArrayList<>(keys);
    }

    /**
     * A query for the fences registered under the given keys.
     */
    public static FenceQueryRequest forFences(Collection<String> fenceKeys) {
        return new FenceQueryRequest(fenceKeys);
    }

    /**
     * Stand-in plumbing for FenceClient: the state of each asked key that is registered in
     * {@code fences}, worked out for {@code location} (null when no location is known); see
     * {@link AwarenessFence#stateAt} for {@code recheck}.
     */
    public FenceQueryResponse answer(Map<String, AwarenessFence> fences, Location location,
            Runnable recheck) {
        final Map<String, FenceState> states = new LinkedHashMap<>();
        for (String key : keys) {
            final AwarenessFence fence = fences.get(key);
            if (fence != null) {
                states.put(key, new FenceState(key, fence.stateAt(location, recheck)));
            }
        }
        return new FenceQueryResponse(new FenceStateMap(states));
    }
}
