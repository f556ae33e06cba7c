/*
 * Posts the app's notices shown outside its screens, all on the ALERTS channel.
 * showHeadlessNotification and showPermissionNotification each create the channel first, then
 * build from the shared alertBuilder and post through the system NotificationManager under a fixed
 * id. Because the ids are fixed, a new notice of either kind replaces the earlier one of the same
 * kind. clearNotification removes only the permission notice. That notice's tap is a broadcast
 * PendingIntent to NotificationReceiver, with flags passed through PendingIntentFlags.
 */
package utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;

import com.zenrotro.symefen.R;
import com.zenrotro.symefen.receivers.NotificationReceiver;

/**
 * Notification channels and the notices the app posts outside of its screens.
 */
public final class NotificationHelper {

    /** Id of the missing-permission notice, so it can be cleared once the permission is granted. */
    private static final int PERMISSION_NOTIFICATION_ID = 1;
    /** Id of error notices; a newer error replaces the one shown. */
    private static final int HEADLESS_NOTIFICATION_ID = 6;

    /**
     * The app's channels: ONGOING for the services' foreground notices (minimum importance),
     * ALERTS for errors and the permission notice.
     */
    public enum NotificationChannelType {
        ONGOING("symefen_ongoing", R.string.channel_ongoing, NotificationManager.IMPORTANCE_MIN),
        ALERTS("symefen_alerts", R.string.channel_alerts, NotificationManager.IMPORTANCE_DEFAULT);

        /**
         * Channel id, name string resource and importance; createChannel reads all three only on
         * API 26 and later, while builders read the id on every level.
         */
        private final String id;
        private final int nameRes;
        private final int importance;

        NotificationChannelType(String id, int nameRes, int importance) {
            this.id = id;
            this.nameRes = nameRes;
            this.importance = importance;
        }

        public String getId() {
            return id;
        }
    }

    private NotificationHelper() {
    }

    /**
     * Creates the channel on API 26 and later (creating an existing one again changes nothing).
     */
    public static void createChannel(Context context, NotificationChannelType type) {
        // Channels exist only from API 26, so on older levels nothing is created and the notice is
        // posted without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(type.getId(),
                    context.getString(type.nameRes), type.importance);
            manager(context).createNotificationChannel(channel);
        }
    }

    /**
     * Shows an error that happened without a screen or a host to report it to.
     */
    public static void showHeadlessNotification(Context context, @StringRes int titleRes, String text) {
        // Creating the channel on every call guarantees that it exists before the first post,
        // whatever ran before.
        createChannel(context, NotificationChannelType.ALERTS);
        final NotificationCompat.Builder builder = alertBuilder(context)
                .setContentTitle(context.getString(titleRes))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        manager(context).notify(HEADLESS_NOTIFICATION_ID, builder.build());
    }

    /**
     * Tells that a permission is missing; a tap goes to NotificationReceiver, which opens the
     * location settings and clears this notice.
     */
    public static void showPermissionNotification(Context context, @StringRes int textRes) {
        createChannel(context, NotificationChannelType.ALERTS);
        final String text = context.getString(textRes);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent and
        // update it, rather than add another.
        final PendingIntent tap = PendingIntent.getBroadcast(context, 0,
                new Intent(context, NotificationReceiver.class),
                PendingIntentFlags.compat(PendingIntent.FLAG_UPDATE_CURRENT));
        final NotificationCompat.Builder builder = alertBuilder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(tap);
        // setAutoCancel in alertBuilder already removes this notice on tap, and clearNotification
        // removes it without one.
        manager(context).notify(PERMISSION_NOTIFICATION_ID, builder.build());
    }

    /**
     * Removes the permission notice.
     */
    public static void clearNotification(Context context) {
        manager(context).cancel(PERMISSION_NOTIFICATION_ID);
    }

    /**
     * Common base of both notices: the ALERTS channel, the error category, and dismissal on tap.
     */
    private static NotificationCompat.Builder alertBuilder(Context context) {
        return new NotificationCompat.Builder(context, NotificationChannelType.ALERTS.getId())
                .setSmallIcon(R.drawable.ic_notification)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setAutoCancel(true);
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
