// Stand-in for Google Play services' fence state map (the on-device service is not available
// here): the states of the queried fences by key.
package com.google.android.gms.awareness.fence;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Fence states by fence key, for the registered keys among those asked.
 */
public final class FenceStateMap {

    private final Map<String, FenceState> states;

    FenceStateMap(Map<String, FenceState> states) {
        this.states = Collections.unmodifiableMap(new LinkedHashMap<>(states));
    }

    /**
     * The keys that were asked for and are registered.
     */
    public Set<String> getFenceKeys() {
        return states.keySet();
    }

    /**
     * The state of the fence under {@code fenceKey}, or null when it is not in this map.
     */
    public FenceState getFenceState(String fenceKey) {
        return states.get(fenceKey);
    }
}
