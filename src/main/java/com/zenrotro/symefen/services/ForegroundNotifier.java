/*
 * Wraps a Service as its Context and, on Android O (API 26) and later, makes it a foreground
 * service with a minimum-priority ongoing notification built from a NotificationConfig's icon,
 * title, text and id. It skips this when the package is already ignoring battery optimizations.
 * start() builds and posts the notification, and stop() removes it only when the shared foreground
 * flag shows that start() actually promoted the service. The service is held weakly, so once it is
 * collected both calls do nothing.
 */
package com.zenrotro.symefen.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.zenrotro.symefen.R;
import com.zenrotro.symefen.ui.MainActivity;

import utils.NotificationHelper;
import utils.PendingIntentFlags;

import java.lang.ref.WeakReference;

/**
 * Puts a service in the foreground with an ongoing notification on Android O and later,
 * unless the app is already ignoring battery optimizations.
 */
public class ForegroundNotifier extends ContextWrapper{

    private NotificationConfig config;
	/**
	 * Once the service is collected, get() returns null and both start() and stop() skip their
	 * service calls.
	 */
	private WeakReference<Service> serviceRef;
    /**
     * Set only after startForeground runs; stop() checks it so stopForeground is not called on a
     * service this notifier never promoted.
     */
    private boolean foreground;

	/**
	 * Holds resource ids only; title and text are resolved against the given context on each call.
	 */
	protected static class NotificationConfig {

        private int iconRes;
        private int titleRes;
        private int textRes;
        private int notificationId;

		public NotificationConfig(int iconRes,
                                  int titleRes,
                                  int textRes,
                                  int notificationId) {

            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.textRes = textRes;
            this.notificationId = notificationId;

        }

        public int getIconRes() {
            return iconRes;
        }

        public int getNotificationId() {
            return notificationId;
        }

        /**
         * Called twice per build, once for the collapsed text and once for the expanded
         * BigTextStyle text, so both show the same string.
         */
        public String getText(Context context) {
            return context.getString(textRes);
        }

        public String getTitle(Context context) {
            return context.getString(titleRes);
        }
    }

	/**
	 * Creates a notifier bound to the given service.
     *
	 */
	public ForegroundNotifier(Service service, NotificationConfig config) {
		// The service becomes the base context, so getSystemService, getPackageName and
		// getResources below all resolve against it.
		super(service);
        this.config = config;
		this.serviceRef=new WeakReference<>(service);
	}

    private void showForegroundNotification() {

        // Below API 26 nothing is shown and foreground stays false, so stop() is a no-op there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

            // An app already exempt from battery optimizations returns here without a
            // notification; foreground stays false.
            if (powerManager.isIgnoringBatteryOptimizations(getPackageName()))
                return;


            /*
            * Starting from API 26 we make a foreground service have
            * a visible notification item
            */
            NotificationHelper.createChannel(this, NotificationHelper.NotificationChannelType.ONGOING);

            // The channel id must match the ONGOING channel created just above, or the
            // notification has no channel to post to.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    this,
                    NotificationHelper.NotificationChannelType.ONGOING.getId())
                    .setSmallIcon(config.getIconRes())
                    .setContentTitle(config.getTitle(this))
                    .setContentText(config.getText(this))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(config.getText(this)))
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setColor(getResources().getColor(R.color.accent, null));
            } else {
                builder.setColor(getResources().getColor(R.color.accent));
            }

            /*
            * Set the intent for the notification
            */
            try {
                // Any exception while building the back stack is swallowed, and the notification
                // is then posted without a content intent.
                Intent intent = new Intent(this, MainActivity.class);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                // Adds MainActivity's declared parent activities first, so Back after tapping the
                // notification follows that hierarchy.
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(intent);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent
                // and replaces its extras.
                PendingIntent pIntent = stackBuilder.getPendingIntent(0, PendingIntentFlags.compat(PendingIntent.FLAG_UPDATE_CURRENT));
                builder.setContentIntent(pIntent);

            } catch (Exception ignored) {
            }

            Service service = serviceRef.get();
            if (service != null) {
                // startForeground posts the notification under the config's id and ties it to the
                // service.
                service.startForeground(config.getNotificationId(), builder.build());
                foreground = true;
            }

        }
    }

    /**
     * stopForeground(true) also removes the notification that start() posted.
     */
    public void stop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Service service = serviceRef.get();
            if (foreground && service != null) {
                service.stopForeground(true);
            }
        }
    }

	public void start() {
        showForegroundNotification();
    }
}
