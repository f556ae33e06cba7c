/*
 * Adjusts PendingIntent flags for the running API level. Callers wrap their own flags in compat
 * before passing them to a PendingIntent factory, as NotificationHelper does.
 */
package utils;

import android.app.PendingIntent;
import android.os.Build;

/**
 * PendingIntent flags that work on every API level the app runs on.
 */
public final class PendingIntentFlags {

    private PendingIntentFlags() {
    }

    /**
     * Adds FLAG_MUTABLE on API 31 and later, where a PendingIntent must state its mutability. The
     * location and fence services fill extras into these intents, so they have to stay mutable.
     */
    public static int compat(int flags) {
        // For example, FLAG_UPDATE_CURRENT alone on an older level comes back unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return flags | PendingIntent.FLAG_MUTABLE;
        return flags;
    }
}
