// Stand-in for EasyFlow for Android's transition (the library cannot be had here), under an
// obfuscated name like the others: an event, a target state and the transitions that follow it.
package com.apipas.easyflow.android;

import java.util.ArrayList;
import java.util.List;

/**
 * A transition by an event to a state, made by {@link b_2#g} or {@link b_2#d}.
 */
public final class d_2 {

    final b_2 event;
    final e_2 target;
    final boolean isFinal;
    final List<d_2> next = new ArrayList<>();

    d_2(b_2 event, e_2 target, boolean isFinal) {
        this.event = event;
        this.target = target;
        this.isFinal = isFinal;
    }

    /**
     * Chains {@code transition}, which starts from the state this one leads to; returns this.
     */
    public d_2 c(d_2 transition) {
        next.add(transition);
        return this;
    }
}
