// Stand-in for EasyFlow for Android's builder entry point (the library cannot be had here), under
// the obfuscated names MainActivity calls: makes states, events and flows.
package com.apipas.easyflow.android;

/**
 * Makes the parts of a flow.
 */
public final class c_2 {

    private c_2() {
    }

    /**
     * Starts building the flow named {@code flowName} at state {@code initial}.
     */
    public static a_2 c(e_2 initial, String flowName) {
        return new a_2(initial, flowName);
    }

    /**
     * Makes a state.
     */
    public static e_2 d(String name) {
        return new e_2(name);
    }

    /**
     * Makes an event.
     */
    public static b_2 b() {
        return new b_2();
    }
}
