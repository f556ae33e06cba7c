// Stand-in for EasyFlow for Android's flow (the library cannot be had here), under the obfuscated
// name MainActivity calls: a state machine that is its own builder and keeps its state by name.
package com.apipas.easyflow.android;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A flow of states joined by transitions. The current state name of each flow is kept by flow
 * name for the life of the process, so a recreated activity can take its flow up again.
 */
public final class a_2 {

    private static final Map<String, String> CURRENT_STATES = new ConcurrentHashMap<>();

    private final e_2 initial;
    private final String name;
    private final List<d_2> chains = new ArrayList<>();
    private final Map<e_2, Map<b_2, d_2>> transitions = new HashMap<>();
    private final FlowContext context = new FlowContext(this);

    a_2(e_2 initial, String name) {
        this.initial = initial;
        this.name = name;
    }

    /**
     * Adds a chain of transitions whose first one starts at the initial state; returns this.
     */
    public a_2 e(d_2 chain) {
        chains.add(chain);
        return this;
    }

    /**
     * Finishes building: lays out every added chain from the initial state; returns this.
     */
    public a_2 a() {
        for (d_2 chain : chains) {
            add(initial, chain);
        }
        chains.clear();
        return this;
    }

    /**
     * Starts the flow: enters the initial state and runs its handler.
     */
    public void o() {
        enter(initial, false);
    }

    /**
     * This flow's context.
     */
    public FlowContext i() {
        return context;
    }

    /**
     * Takes the flow up again at its kept state without running a handler; starts it when no state
     * is kept. MainActivity saves nothing in {@code savedState}, so it is not read.
     */
    public void k(Bundle savedState) {
        final e_2 kept = find(CURRENT_STATES.get(name));
        if (kept == null) {
            o();
            return;
        }
        context.state = kept;
        context.ended = isFinal(kept);
    }

    void fire(b_2 event, FlowContext target) {
        if (target.ended || target.state == null) {
            return;
        }
        final Map<b_2, d_2> leaving = transitions.get(target.state);
        final d_2 transition = leaving == null ? null : leaving.get(event);
        if (transition != null) {
            enter(transition.target, transition.isFinal);
        }
    }

    private void add(e_2 from, d_2 transition) {
        transitions.computeIfAbsent(from, state -> new HashMap<>()).put(transition.event, transition);
        for (d_2 next : transition.next) {
            add(transition.target, next);
        }
    }

    private void enter(e_2 state, boolean isFinal) {
        context.state = state;
        context.ended = isFinal;
        CURRENT_STATES.put(name, state.name);
        if (state.handler != null) {
            state.handler.onEnter(state, context);
        }
    }

    private e_2 find(String stateName) {
        if (stateName == null) {
            return null;
        }
        if (initial.name.equals(stateName)) {
            return initial;
        }
        for (Map<b_2, d_2> leaving : transitions.values()) {
            for (d_2 transition : leaving.values()) {
                if (transition.target.name.equals(stateName)) {
                    return transition.target;
                }
            }
        }
        return null;
    }

    private boolean isFinal(e_2 state) {
        for (Map<b_2, d_2> leaving : transitions.values()) {
            for (d_2 transition : leaving.values()) {
                if (transition.target == state && transition.isFinal) {
                    return true;
                }
            }
        }
        return false;
    }
}
