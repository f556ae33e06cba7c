// Stand-in for EasyFlow for Android's event (the library cannot be had here), under the obfuscated
// name MainActivity calls: makes transitions and fires them on a flow context.
package com.apipas.easyflow.android;

/**
 * An event that moves a flow from one state to another.
 */
public final class b_2 {

    b_2() {
    }

    /**
     * A transition by this event to {@code target}.
     */
    public d_2 g(e_2 target) {
        return new d_2(this, target, false);
    }

    /**
     * A transition by this event to {@code target}, after which the flow ends.
     */
    public d_2 d(e_2 target) {
        return new d_2(this, target, true);
    }

    /**
     * Fires this event: if a transition by it leaves the context's current state, the context
     * moves to its target and the target's handler runs; otherwise nothing happens.
     */
    public void h(FlowContext context) {
        context.flow.fire(this, context);
    }
}
