/*
 * Collects the extra names of the host plug-in protocol and small static helpers around them.
 * Variables reach the host in two ways: putResults adds them to an ordered broadcast's result
 * extras for an immediate answer, while ResultSender rebuilds the completion intent the host
 * supplied and broadcasts it later. PluginBundleHelper moves the pass-through bundle from a
 * request to the following query, and ConditionHelper reads the host's capability bits.
 */
package plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.net.URISyntaxException;

/**
 * Names and helpers of the Locale/Tasker plug-in protocol.
 */
public final class PluginHelper {

    /**
     * The plug-in's stored settings, in the edit result and in every request.
     */
    public static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";

    /**
     * The short text the host shows for a configured plug-in.
     */
    public static final String EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";

    /**
     * A Bundle of "%name" to value returned to the host.
     */
    public static final String EXTRA_VARIABLES = "net.dinglisch.android.tasker.extras.VARIABLES";

    /**
     * A String: the Intent URI (URI_INTENT_SCHEME) to broadcast when a pending action completes.
     */
    public static final String EXTRA_COMPLETION_INTENT = "net.dinglisch.android.tasker.extras.COMPLETION_INTENT";

    /**
     * The result code put into the completion intent.
     */
    public static final String EXTRA_RESULT_CODE = "net.dinglisch.android.tasker.extras.RESULT_CODE";

    /**
     * An int bit set of what the host supports.
     */
    public static final String EXTRA_HOST_CAPABILITIES = "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES";

    /**
     * Capability bit: the host takes variables back from a condition query.
     */
    public static final int CAPABILITY_CONDITION_RETURN_VARIABLES = 4;

    /**
     * A Bundle handed from a REQUEST_QUERY broadcast to the following query.
     */
    public static final String EXTRA_PASS_THROUGH_DATA = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA";

    /**
     * A String[] of "%name\ntitle\ndescription": in the edit intent the variables the host offers,
     * in the edit result the variables the plug-in sets.
     */
    public static final String EXTRA_RELEVANT_VARIABLES = "net.dinglisch.android.tasker.RELEVANT_VARIABLES";

    /**
     * A String of space-separated keys, inside the returned plug-in bundle, whose values the host
     * fills in from variables.
     */
    public static final String EXTRA_REPLACE_KEYS = "net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS";

    /**
     * An int of milliseconds in the edit result: how long the host waits for a pending action.
     */
    public static final String EXTRA_TIMEOUT = "net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT";

    private PluginHelper() {
    }

    /**
     * Puts the variables into the result extras of an ordered broadcast; nothing for null vars.
     */
    public static void putResults(Bundle resultExtras, Bundle vars) {
        // resultExtras must not be null; with null vars it is left untouched, so no variables
        // extra appears.
        if (vars != null) {
            resultExtras.putBundle(EXTRA_VARIABLES, vars);
        }
    }

    /**
     * Sends the later answer to a request that was answered as pending.
     */
    public static final class ResultSender {

        private ResultSender() {
        }

        /**
         * Broadcasts the host's completion intent with the result code and the variables. Does
         * nothing without a host intent or a usable completion intent.
         */
        public static void sendResult(Context context, Intent hostIntent, int resultCode, Bundle vars) {
            // Each missing piece ends the call silently, so a request without a completion intent
            // never gets a later answer.
            if (hostIntent == null) {
                return;
            }
            String uri = hostIntent.getStringExtra(EXTRA_COMPLETION_INTENT);
            if (uri == null) {
                return;
            }
            Intent completion;
            try {
                // The host sends the intent as a URI string; a malformed one is dropped instead of
                // being thrown on.
                completion = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                return;
            }
            // The result code and the variables travel as extras of the rebuilt intent, which is
            // sent as an ordinary broadcast.
            completion.putExtra(EXTRA_RESULT_CODE, resultCode);
            if (vars != null) {
                completion.putExtra(EXTRA_VARIABLES, vars);
            }
            context.sendBroadcast(completion);
        }
    }

    /**
     * Reads and writes the pass-through bundle.
     */
    public static final class PluginBundleHelper {

        private PluginBundleHelper() {
        }

        public static boolean hasBundle(Bundle extras) {
            // Only the key's presence is tested, so a key that holds null still counts.
            return extras != null && extras.containsKey(EXTRA_PASS_THROUGH_DATA);
        }

        public static Bundle getBundle(Intent intent) {
            // Null when the intent carries no pass-through bundle.
            return intent.getBundleExtra(EXTRA_PASS_THROUGH_DATA);
        }

        public static void setBundle(Intent intent, Bundle bundle) {
            // Replaces any pass-through bundle already on the intent.
            intent.putExtra(EXTRA_PASS_THROUGH_DATA, bundle);
        }
    }

    /**
     * Helpers for condition queries.
     */
    public static final class ConditionHelper {

        private ConditionHelper() {
        }

        /**
         * True when the host takes variables back from this query.
         */
        public static boolean isQueried(Bundle extras) {
            // For example, a capabilities value of 6 includes bit 4 and gives true, while 3 gives
            // false; a missing key reads as 0 and gives false.
            return extras != null
                    && (extras.getInt(EXTRA_HOST_CAPABILITIES) & CAPABILITY_CONDITION_RETURN_VARIABLES) != 0;
        }
    }
}
