/*
 * Starts work services from plug-in broadcasts and answers the host. start gives each service
 * intent a positive id, keeps a partial wake lock under that id in a static map shared by all
 * receivers, and starts the service; the service must call onStarted with the intent it received,
 * which removes and releases the lock, or else the lock ends by its 60 s timeout. Subclasses check
 * bundles with bundleChecker and answer ordered broadcasts with sendResult or finish.
 */
package starter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.SparseArray;

import plugin.PluginHelper;
import symefen.request.RequestValidator;

/**
 * Base of the plug-in receivers: validates request bundles, starts the services that do the work
 * and answers the host.
 */
public abstract class ServiceStarter extends BroadcastReceiver {

    private static final String EXTRA_WAKE_LOCK_ID = "starter.extra.WAKE_LOCK_ID";

    private static final long WAKE_LOCK_TIMEOUT_MS = 60 * 1000L;

    /**
     * Wake locks held from start until the service calls onStarted, keyed by the id in the
     * service intent.
     */
    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();

    /**
     * Next wake-lock id; kept positive so that 0, the value read when the extra is missing, never
     * matches a lock.
     */
    private static int nextId = 1;

    /**
     * Validates request bundles of the kind this receiver handles.
     */
    protected final Checker bundleChecker;

    /**
     * @param forSimpleRequests true for action requests, false for condition queries
     */
    protected ServiceStarter(boolean forSimpleRequests) {
        bundleChecker = new Checker(forSimpleRequests);
    }

    /**
     * Validates request bundles with a {@link RequestValidator}.
     */
    protected static final class Checker {

        private final RequestValidator validator;

        Checker(boolean forSimpleRequests) {
            validator = new RequestValidator(forSimpleRequests);
        }

        public boolean isValid(Bundle bundle) {
            return validator.validate(bundle);
        }
    }

    /**
     * Starts a service so that it may run in the background. A partial wake lock (60 s at most)
     * keeps the device awake until the service calls {@link #onStarted(Intent)}.
     */
    public static void start(Context context, Intent serviceIntent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "symefen:ServiceStarter");
        // Not reference counted, so the single release in onStarted frees it.
        wakeLock.setReferenceCounted(false);

        int id;
        synchronized (wakeLocks) {
            id = nextId++;
            // After Integer.MAX_VALUE the increment overflows to a negative value, so the counter
            // starts again at 1.
            if (nextId <= 0) {
                nextId = 1;
            }
            wakeLocks.put(id, wakeLock);
        }
        // The id travels in the intent so that onStarted, called inside the service, can find this
        // lock.
        serviceIntent.putExtra(EXTRA_WAKE_LOCK_ID, id);
        wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);

        try {
            startService(context, serviceIntent);
        } catch (RuntimeException e) {
            // When the service cannot be started no onStarted call will come, so the lock is
            // released here before the exception goes on.
            onStarted(serviceIntent);
            throw e;
        }
    }

    /**
     * Called by the service first thing when it handles an intent from {@link #start}: releases
     * the wake lock held for the hand-over. Does nothing for other or null intents.
     */
    public static void onStarted(Intent intent) {
        if (intent == null) {
            return;
        }
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        PowerManager.WakeLock wakeLock;
        synchronized (wakeLocks) {
            // Get and remove happen under one lock, so a second onStarted with the same intent
            // finds nothing and releases nothing.
            wakeLock = wakeLocks.get(id);
            wakeLocks.remove(id);
        }
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    /**
     * Starts a service whose answer reaches the host later through
     * {@link PluginHelper.ResultSender}.
     */
    protected void startWithResult(Context context, Intent serviceIntent) {
        // Unlike start, no wake lock is taken here.
        startService(context, serviceIntent);
    }

    /**
     * Answers the host's ordered broadcast at once.
     * @param hostIntent the host's request
     * @param vars variables for the host, or null
     * @param ok true for RESULT_OK, false for failed (2)
     */
    protected void sendResult(Intent hostIntent, Bundle vars, boolean ok) {
        finish(ok);
        // getResultExtras(true) creates the result bundle when the broadcast has none yet.
        if (vars != null) {
            PluginHelper.putResults(getResultExtras(true), vars);
        }
    }

    /**
     * Sets the result code: RESULT_OK, or 2 (failed).
     */
    protected void finish(boolean ok) {
        setResultCode(ok ? Activity.RESULT_OK : 2);
    }

    private static void startService(Context context, Intent serviceIntent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // From Android O on, an app not exempt from battery optimizations starts the service with
        // startForegroundService, which requires the service to call startForeground soon after;
        // every other case uses startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
