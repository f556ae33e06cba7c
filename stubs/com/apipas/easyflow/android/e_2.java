// Stand-in for EasyFlow for Android's state (the library cannot be had here), under the obfuscated
// name MainActivity calls: a named state with a handler run when a flow enters it.
package com.apipas.easyflow.android;

/**
 * A state of a flow.
 */
public final class e_2 {

    /**
     * Runs when a flow enters a state.
     */
    public interface Handler {
        void onEnter(e_2 state, FlowContext context);
    }

    final String name;
    Handler handler;

    e_2(String name) {
        this.name = name;
    }

    /**
     * Sets the handler that runs whenever a flow enters this state.
     */
    public void i(Handler handler) {
        this.handler = handler;
    }

    @Override
    public String toString() {
        return name;
    }
}
