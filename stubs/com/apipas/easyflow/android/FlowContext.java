// Stand-in for EasyFlow for Android's flow context (the library cannot be had here): the current
// state of one flow.
package com.apipas.easyflow.android;

/**
 * Where a flow is now.
 */
public final class FlowContext {

    final a_2 flow;
    e_2 state;
    boolean ended;

    FlowContext(a_2 flow) {
        this.flow = flow;
    }

    /**
     * The current state, or null before the flow starts.
     */
    public e_2 getState() {
        return state;
    }
}
