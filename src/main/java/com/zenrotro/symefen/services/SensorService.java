/*
 * Answers requests for a compass bearing or a device orientation reading on the service's worker
 * thread. Each request is an intent whose action picks the handler and whose extra carries the
 * host intent that receives the reply. onHandleIntent holds a partial wake lock while the handler
 * checks location permissions, submits a CompassTask or OrientationTask to a single-thread
 * executor and waits at most 30 seconds for its value. Values go back through ResultSender as
 * string extras with Activity.RESULT_OK, and with code 2 where a handler cannot produce a value.
 * compassIntent and orientationIntent build request intents with the action and extra key the
 * handlers read.
 */
package com.zenrotro.symefen.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.zenrotro.symefen.R;
import com.zenrotro.symefen.ui.MainActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import utils.NotificationHelper;
import utils.PendingIntentFlags;

import plugin.PluginHelper.ResultSender;

import permissions.PermissionChecker;

import sensors.CompassTask;
import sensors.OrientationTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SensorService extends IntentService {

    /**
     * Created in onCreate and held only while onHandleIntent runs, so the device stays awake for
     * the sensor wait and nothing longer.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * A single worker thread runs the sensor tasks, so the handler can bound each wait with
     * Future.get and a timeout instead of blocking on the sensor itself; shut down in onDestroy.
     */
    private ExecutorService executor;

    public SensorService() {
        super("SensorService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SymeFen:SensorService");
        // Not reference counted, so the one release in onHandleIntent's finally block frees the
        // lock however many times it was acquired.
        wakeLock.setReferenceCounted(false);
        executor = Executors.newSingleThreadExecutor();

        // From API 26 the service posts an ongoing notification and enters the foreground in
        // onCreate; below that it runs as a plain background service with no notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.createChannel(this, NotificationHelper.NotificationChannelType.ONGOING);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NotificationHelper.NotificationChannelType.ONGOING.getId()).
                setSmallIcon(R.drawable.ic_notification).
                setContentTitle(getString(R.string.app_name)).
                setContentText(getString(R.string.running)).
                setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.running))).
                setPriority(NotificationCompat.PRIORITY_MIN).
                setCategory(NotificationCompat.CATEGORY_SERVICE).
                setColor(ContextCompat.getColor(this, R.color.accent));


            // Setting the tap target is best effort: any exception is swallowed and the
            // notification is posted without a content intent.
            try {
                Intent intentToFire = new Intent(this, MainActivity.class);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                // Adds MainActivity's declared parent activities, so a tap on the notification
                // opens MainActivity with a matching back stack.
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(intentToFire);
                notificationBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntentFlags.compat(PendingIntent.FLAG_UPDATE_CURRENT)));
            }
            catch (Exception ignored) { }

            // The first argument is the notification id; it must be non-zero for startForeground.
            startForeground(2, notificationBuilder.build());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Passing true also removes the notification that onCreate posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            stopForeground(true);

        // shutdownNow interrupts a sensor task that is still running when the service is
        // destroyed.
        executor.shutdownNow();
    }

    @SuppressLint("WakelockTimeout")
    @Override
    protected void onHandleIntent(Intent intent) {
        // Acquired without a timeout, hence the SuppressLint; the finally block releases it after
        // the handler returns or throws.
        wakeLock.acquire();
        try {
            // A null intent and an unknown action do nothing, and an exception thrown by a handler
            // is caught here; in all three cases no result is sent.
            if (intent != null) {
                final String action = intent.getAction();

                if (ACTION_COMPASS.equals(action)) {
                    // The host intent is the one ResultSender replies to; the handlers only pass
                    // it through.
                    Intent hostIntent = intent.getParcelableExtra(EXTRA_INTENT);
                    handleCompass(hostIntent);
                } else if (ACTION_ORIENTATION.equals(action)) {
                    Intent hostIntent = intent.getParcelableExtra(EXTRA_INTENT);
                    handleOrientation(hostIntent);
                }
            }
        } catch (Exception ignored) {
        } finally {
            wakeLock.release();
        }
    }

    @SuppressLint("MissingPermission")
    private void handleCompass(Intent hostIntent) {
        // Fine location is always required, and from API 29 background location is added because
        // it is a separate grant there.
        List<String> permissions = new ArrayList<>();

        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        // When the check fails the handler replies with code 2 and never creates the sensor task.
        if (!PermissionChecker.check(
                this,
                permissions.toArray(new String[0]),
                R.string.tap_here)) {
            ResultSender.sendResult(this, hostIntent, 2, null);
            return;
        }

        CompassTask compassTask;
        try {
            // An UnsupportedOperationException from the task's constructor ends the request with
            // code 2 before anything is submitted.
            compassTask = new CompassTask(this);
        } catch (UnsupportedOperationException e) {
            ResultSender.sendResult(this, hostIntent, 2, null);
            return;
        }

        // Submitted to the executor so that the get below can give up after 30 seconds.
        Future<Float> futureBearing = executor.submit(compassTask);

        try {
            // The bearing is in radians, as the Math.toDegrees conversions below show.
            Float rotation = futureBearing.get(30, TimeUnit.SECONDS);

            if (rotation != null) {
                final Bundle resultExtras = new Bundle();

                final FusedLocationProviderClient locationProvider = LocationServices.getFusedLocationProviderClient(this);
                // Waits up to 30 seconds for the last known location; a timeout or failed task
                // throws and falls into the catch below.
                final Location location = Tasks.await(locationProvider.getLastLocation(), 30, TimeUnit.SECONDS);

                // Without a location only magnetic north is reported. True north adds the
                // declination at that position and the current time: for example, 1.0 rad is
                // 57.3°, and a declination of +3.2 gives 60.5.
                if (location != null) {
                    final GeomagneticField gmf = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                            (float) location.getAltitude(), System.currentTimeMillis());
                    // Formatted with the default locale, so the decimal separator can be a comma,
                    // as in "60,5".
                    resultExtras.putString("%gttruenorth", String.format(Locale.getDefault(), "%.1f",
                            Math.toDegrees(rotation) + gmf.getDeclination()));
                }

                resultExtras.putString("%gtmagnorth", String.format(Locale.getDefault(), "%.1f",
                        Math.toDegrees(rotation)));

                ResultSender.sendResult(this, hostIntent, Activity.RESULT_OK, resultExtras);
            } else
                ResultSender.sendResult(this, hostIntent, 2, null);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // A timeout, an interruption and a task exception all end in the same code 2 reply.
            e.printStackTrace();
            ResultSender.sendResult(this, hostIntent, 2, null);
        }
    }

    /**
     * Follows the same permission, construction and 30-second wait steps as handleCompass, but it
     * has no location step and reports one integer.
     */
    @SuppressLint("MissingPermission")
    private void handleOrientation(Intent hostIntent) {
        List<String> permissions = new ArrayList<>();

        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        if (!PermissionChecker.check(
                this,
                permissions.toArray(new String[0]),
                R.string.tap_here)) {
            ResultSender.sendResult(this, hostIntent, 2, null);
            return;
        }

        OrientationTask orientationTask;
        try {
            orientationTask = new OrientationTask(this);
        } catch (UnsupportedOperationException e) {
            ResultSender.sendResult(this, hostIntent, 2, null);
            return;
        }

        Future<Integer> futureOrientation = executor.submit(orientationTask);

        try {
            Integer orientation = futureOrientation.get(30, TimeUnit.SECONDS);

            if (orientation != null) {
                final Bundle resultExtras = new Bundle();

                // Sent as a plain decimal string, for example 90 becomes "90".
                resultExtras.putString("%gtzaxis", Integer.toString(orientation));

                ResultSender.sendResult(this, hostIntent, Activity.RESULT_OK, resultExtras);
            } else
                ResultSender.sendResult(this, hostIntent, 2, null);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
            ResultSender.sendResult(this, hostIntent, 2, null);
        }
    }

    private static final String ACTION_COMPASS = "com.zenrotro.symefen.services.action.COMPASS";
    private static final String ACTION_ORIENTATION = "com.zenrotro.symefen.services.action.ORIENTATION";
    private static final String EXTRA_INTENT = "com.zenrotro.symefen.services.extra.INTENT";

    /**
     * Nests the caller's intent under EXTRA_INTENT so the handler can reply to it. The caller
     * starts the service with the returned intent.
     */
    public static Intent compassIntent(Context context, Intent source) {
        final Intent intent = new Intent(context, SensorService.class);
        intent.setAction(ACTION_COMPASS);
        intent.putExtra(EXTRA_INTENT, source);
        return intent;
    }
    public static Intent orientationIntent(Context context, Intent source) {
        final Intent intent = new Intent(context, SensorService.class);
        intent.setAction(ACTION_ORIENTATION);
        intent.putExtra(EXTRA_INTENT, source);
        return intent;
    }
}
