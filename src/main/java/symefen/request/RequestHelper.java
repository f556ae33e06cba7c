/*
 * Both methods call keySet, which makes a parcelled bundle unparcel, and on a RuntimeException
 * empty the extras, so callers later see missing keys rather than an exception.
 */
package symefen.request;

import android.content.Intent;
import android.os.Bundle;

/**
 * Guards against extras that cannot be read, e.g. a host bundle holding classes this app cannot
 * load. Reading such extras throws when the bundle is unparcelled, so they are dropped instead.
 */
public final class RequestHelper {

    private RequestHelper() {
    }

    /**
     * Replaces the intent's extras by an empty bundle when they cannot be unparcelled. Does
     * nothing for a null intent.
     */
    public static void checkIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // keySet is called only to force unparcelling; its result is unused.
                extras.keySet();
            }
        } catch (RuntimeException e) {
            // The empty bundle drops every extra, the readable ones too.
            intent.replaceExtras(new Bundle());
        }
    }

    /**
     * Clears the bundle when it cannot be unparcelled. Does nothing for a null bundle.
     */
    public static void checkBundle(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        try {
            bundle.keySet();
        } catch (RuntimeException e) {
            bundle.clear();
        }
    }
}
