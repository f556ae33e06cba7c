/*
 * Base for the app's intent services. onCreate starts a foreground notice and prepares a partial
 * wake lock; each intent is then handled one at a time on the IntentService worker thread.
 * onHandleIntent holds the lock, reports the start to ServiceStarter, and passes the intent and
 * its host intent to the subclass's handle. onDestroy stops the notice, and fail gives subclasses
 * one shared way to answer with an error.
 */
package com.zenrotro.symefen.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.zenrotro.symefen.R;

import plugin.PluginHelper.ResultSender;

import starter.ServiceStarter;

/**
 * Base of the services that carry out a host's request started through
 * {@link ServiceStarter#start}: a foreground notice while they run, a wake lock while they handle an
 * intent, and the host intent the answer goes to.
 */
abstract class HostIntentService extends IntentService {

    /**
     * Key under which the subclasses' factory methods store the host intent. onHandleIntent reads
     * it back as a Parcelable, which is null when the extra is absent.
     */
    static final String EXTRA_INTENT = "com.zenrotro.symefen.services.extra.HOST_INTENT";

    /**
     * Not reference counted, so the single release in onHandleIntent frees it however the
     * handling ended.
     */
    private PowerManager.WakeLock wakeLock;

    // Foreground notification shown while the service runs.
    private final ForegroundNotifier foregroundController;

    HostIntentService(String name, int notificationId) {
        super(name);
        // The notification id passed by each subclass keeps their notices apart.
        foregroundController = new ForegroundNotifier(this, new ForegroundNotifier.NotificationConfig(
                R.drawable.ic_notification, R.string.app_name, R.string.running, notificationId));
    }

    /**
     * Carries out one request.
     * @param intent the service intent
     * @param hostIntent the host's intent that receives the answer
     */
    abstract void handle(Intent intent, Intent hostIntent);

    @Override
    public void onCreate() {
        super.onCreate();
        // Started before any intent is handled, since onCreate runs before onHandleIntent.
        foregroundController.start();
        final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The tag carries the subclass name, for example "symefen:HelperService".
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "symefen:" + getClass().getSimpleName());
        wakeLock.setReferenceCounted(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        foregroundController.stop();
    }

    @SuppressLint("WakelockTimeout")
    @Override
    protected final void onHandleIntent(Intent intent) {
        // Taken with no timeout; the finally block below releases it.
        wakeLock.acquire();
        // Any exception is swallowed and the wake lock is still released.
        try {
            // A null intent is skipped with no answer to anyone, and the lock is still released.
            if (intent != null) {
                ServiceStarter.onStarted(intent);
                // The host intent is null when the extra is missing, and handle receives it as it
                // is.
                handle(intent, intent.getParcelableExtra(EXTRA_INTENT));
            }
        } catch (Exception ignored) {
        } finally {
            wakeLock.release();
        }
    }

    /**
     * A failure result is code 2 with the message under %errmsg.
     */
    void fail(Intent hostIntent, String message) {
        final Bundle resultExtras = new Bundle();
        resultExtras.putString("%errmsg", message);
        ResultSender.sendResult(this, hostIntent, 2, resultExtras);
    }
}
