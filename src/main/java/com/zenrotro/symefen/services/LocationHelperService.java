/*
 * Worker-thread service for the host's location requests. handle checks permission and dispatches
 * to startUpdates, sendLastLocation or stopUpdates, each of which waits up to 30 seconds on the
 * fused location client through FenceHelper.await and then answers the host. Whether updates are
 * running is kept by the system rather than in a field: the broadcast PendingIntent to
 * LocationReceiver with request code 0 exists while updates run. startUpdates creates it,
 * stopUpdates cancels it, and isLocationTracking checks it. Starting and stopping also send a
 * local refresh broadcast for MainActivity.
 */
package com.zenrotro.symefen.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrotro.symefen.R;
import com.zenrotro.symefen.receivers.LocationReceiver;
import com.zenrotro.symefen.receivers.QueryReceiver;
import com.zenrotro.symefen.ui.MainActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import utils.PendingIntentFlags;

import permissions.PermissionChecker;


import fences.FenceHelper;
import fences.FenceResult;

import plugin.PluginHelper.ResultSender;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * An {@code IntentService} subclass that starts and stops location updates to LocationReceiver and
 * reads the last known location, answering the host intent carried along.
 */
public class LocationHelperService extends HostIntentService {

    public LocationHelperService() {
        // Notification id 5 for this service's foreground notice; HelperService uses 4.
        super("LocationHelperService", 5);
    }

    /**
     * As in SetupService: without location permission nothing runs and the host gets no answer;
     * the user gets the permission notice instead.
     */
    @Override
    void handle(Intent intent, Intent hostIntent) {
        final String action = intent.getAction();
        // An unknown action also returns here in effect, falling through the switch with no
        // answer.
        if (action == null || !hasLocationPermission())
            return;
        switch (action) {
            case ACTION_UPDATES:
                // A missing interval or distance becomes 0, and a missing priority becomes
                // balanced power accuracy.
                startUpdates(intent.getLongExtra(EXTRA_INTERVAL, 0L),
                        intent.getFloatExtra(EXTRA_MIN_DISTANCE, 0F),
                        intent.getIntExtra(EXTRA_PRIORITY, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY),
                        hostIntent);
                break;
            case ACTION_LAST_LOCATION:
                sendLastLocation(hostIntent);
                break;
            case ACTION_STOP:
                stopUpdates(hostIntent);
                break;
        }
    }

    /**
     * Requests updates to LocationReceiver. The broadcast PendingIntent to LocationReceiver with
     * request code 0 is the marker of running updates; it is cancelled again if the request fails.
     */
    @SuppressLint("MissingPermission")
    private void startUpdates(long intervalMs, float minDistance, int priority, Intent hostIntent) {
        // Built first, so invalid values fail before the marker exists.
        final LocationRequest request = LocationRequest.create()
                .setPriority(priority)
                .setInterval(intervalMs)
                .setSmallestDisplacement(minDistance);

        // FLAG_UPDATE_CURRENT returns the existing marker when there is one. A second start
        // therefore requests again with the same PendingIntent, which replaces the earlier request
        // made with it.
        final PendingIntent marker = PendingIntent.getBroadcast(this, 0, new Intent(this, LocationReceiver.class),
                PendingIntentFlags.compat(PendingIntent.FLAG_UPDATE_CURRENT));

        final FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this);
        // Blocks this worker thread for up to 30 seconds. Intents queued behind this one wait
        // until it is done.
        final FenceResult result = FenceHelper.await(client.requestLocationUpdates(request, marker), 30, TimeUnit.SECONDS);

        if (!result.isSuccessful()) {
            // Cancelling removes the marker, so isLocationTracking reports false again.
            marker.cancel();
            // The refresh is sent on failure as well, so MainActivity shows the state after the
            // attempt.
            sendRefresh();
            fail(hostIntent, result.getErrorMessage(this, R.string.google_play_services_error));
            return;
        }

        sendRefresh();
        ResultSender.sendResult(this, hostIntent, Activity.RESULT_OK, null);
    }

    /**
     * Answers with the last known location, or fails with no_location when there is no fix.
     */
    @SuppressLint("MissingPermission")
    private void sendLastLocation(Intent hostIntent) {
        final FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this);
        // The task can succeed with a null location when no fix is known; that case is handled
        // below.
        final FenceResult result = FenceHelper.await(client.getLastLocation(), 30, TimeUnit.SECONDS);

        if (!result.isSuccessful()) {
            fail(hostIntent, result.getErrorMessage(this, R.string.no_location));
            return;
        }

        // On success the result holds the task's value, which for getLastLocation is a Location or
        // null.
        final Location location = (Location) result.getResult();
        if (location == null) {
            fail(hostIntent, getString(R.string.no_location));
            return;
        }

        // Same variables and formats as QueryReceiver's location condition.
        ResultSender.sendResult(this, hostIntent, Activity.RESULT_OK, QueryReceiver.locationResults(location));
    }

    /**
     * Stops the updates and cancels the marker. Without a marker there is nothing to stop.
     */
    private void stopUpdates(Intent hostIntent) {
        // FLAG_NO_CREATE returns null instead of creating a marker, so a stop while not tracking
        // leaves nothing behind.
        final PendingIntent marker = PendingIntent.getBroadcast(this, 0, new Intent(this, LocationReceiver.class),
                PendingIntentFlags.compat(PendingIntent.FLAG_NO_CREATE));
        if (marker == null) {
            ResultSender.sendResult(this, hostIntent, Activity.RESULT_OK, null);
            return;
        }

        final FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this);
        // The removal's result is ignored; the cancel and the OK answer follow either way.
        FenceHelper.await(client.removeLocationUpdates(marker), 30, TimeUnit.SECONDS);
        // A cancelled PendingIntent gets no more updates even if the removal failed.
        marker.cancel();

        sendRefresh();
        ResultSender.sendResult(this, hostIntent, Activity.RESULT_OK, null);
    }

    /**
     * True while the marker PendingIntent exists. FLAG_NO_CREATE never creates it, so the check
     * has no side effect.
     */
    public static boolean isLocationTracking(Context context) {
        // Uses the same component-only intent and request code 0 as the marker. PendingIntent
        // matching ignores extras, so every one of these lookups finds that same marker.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, LocationReceiver.class),
                PendingIntentFlags.compat(PendingIntent.FLAG_NO_CREATE)) != null;
    }

    /**
     * Tells MainActivity over a local broadcast to refresh its status.
     */
    private void sendRefresh() {
        final Intent refreshMainIntent = new Intent(this, MainActivity.class);
        // Receivers pick the refresh up by this action. LocalBroadcastManager keeps the broadcast
        // inside the app's process.
        refreshMainIntent.setAction("com.zenrotro.symefen.services.action.REFRESH");
        LocalBroadcastManager.getInstance(this).sendBroadcast(refreshMainIntent);
    }

    private boolean hasLocationPermission() {
        final List<String> permissions = new ArrayList<>();
        // Fine location is always required; background location is added below only on newer
        // systems.
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // Background location is a separate permission from API 29 (Q) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        return PermissionChecker.check(this, permissions.toArray(new String[0]), R.string.tap_here);
    }

    //
    // Intent methods
    //

    private static final String ACTION_UPDATES = "com.zenrotro.symefen.services.action.LOCATION_UPDATES";
    /**
     * These action strings are the ones handle's switch compares against.
     */
    private static final String ACTION_LAST_LOCATION = "com.zenrotro.symefen.services.action.LAST_LOCATION";
    private static final String ACTION_STOP = "com.zenrotro.symefen.services.action.LOCATION_STOP";
    private static final String EXTRA_INTERVAL = "com.zenrotro.symefen.services.extra.INTERVAL";
    private static final String EXTRA_MIN_DISTANCE = "com.zenrotro.symefen.services.extra.MIN_DISTANCE";
    private static final String EXTRA_PRIORITY = "com.zenrotro.symefen.services.extra.PRIORITY";

    /**
     * Builds the intent that starts location updates (priority as LocationRequest's PRIORITY_*
     * values); hostIntent receives the result.
     */
    public static Intent createUpdatesIntent(Context context, long intervalMs, float minDistance, int priority, Intent hostIntent) {
        // The interval is put as a long and the distance as a float, matching the typed getters in
        // handle. An extra of another type would make the getter return its default.
        final Intent intent = new Intent(context, LocationHelperService.class);
        intent.setAction(ACTION_UPDATES);
        intent.putExtra(EXTRA_INTERVAL, intervalMs);
        intent.putExtra(EXTRA_MIN_DISTANCE, minDistance);
        intent.putExtra(EXTRA_PRIORITY, priority);
        intent.putExtra(EXTRA_INTENT, hostIntent);
        return intent;
    }

    public static Intent createLastLocationIntent(Context context, Intent hostIntent) {
        // Only the host intent travels; no other parameters are needed.
        final Intent intent = new Intent(context, LocationHelperService.class);
        intent.setAction(ACTION_LAST_LOCATION);
        intent.putExtra(EXTRA_INTENT, hostIntent);
        return intent;
    }

    public static Intent createStopIntent(Context context, Intent hostIntent) {
        final Intent intent = new Intent(context, LocationHelperService.class);
        intent.setAction(ACTION_STOP);
        intent.putExtra(EXTRA_INTENT, hostIntent);
        return intent;
    }
}
