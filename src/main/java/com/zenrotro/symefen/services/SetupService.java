/*
 * Handles location-monitoring requests one at a time on the service's worker thread: starting and
 * stopping monitoring, adding, removing or re-registering one area's fences, and geocoding in both
 * directions. Whether monitoring is active is kept as the existence of a broadcast PendingIntent
 * to GeofenceReceiver with request code 0. startGeofencing creates it and stopGeofencing cancels
 * it, while isGeofenceActive only looks it up with FLAG_NO_CREATE. Each area becomes three
 * Awareness location fences keyed by its name plus "_enter", "_dwelling" or "_exit", so the add,
 * modify and remove paths must build the same keys. Start, stop and lookup requests reply to a
 * host intent through ResultSender, while the per-area changes report failures as notifications.
 */
package com.zenrotro.symefen.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.annotation.StringRes;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrotro.symefen.R;
import com.zenrotro.symefen.core.AreaDbHelper;
import com.zenrotro.symefen.core.SymeFen;
import com.zenrotro.symefen.core.MonitoringArea;
import com.zenrotro.symefen.core.ParcelableLatLng;
import com.zenrotro.symefen.receivers.GeofenceReceiver;
import com.zenrotro.symefen.ui.MainActivity;
import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.FenceClient;
import com.google.android.gms.awareness.fence.AwarenessFence;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.awareness.fence.LocationFence;

import utils.NotificationHelper;
import utils.PendingIntentFlags;

import permissions.PermissionChecker;

import starter.ServiceStarter;

import fences.FenceHelper;
import fences.FenceResult;

import plugin.PluginHelper.ResultSender;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * An {@code IntentService} subclass for handling asynchronous requests to start and stop location
 * monitoring, to (un)register geofences and to look up addresses and coordinates.
 */
public class SetupService extends IntentService {

    /**
     * Held only while onHandleIntent runs; not reference counted, so the single release in its
     * finally block frees it.
     */
    private PowerManager.WakeLock wakeLock;

    // Foreground notification shown while the service runs.
    private final ForegroundNotifier foregroundController =
            new ForegroundNotifier(
                    this,
                    new ForegroundNotifier.NotificationConfig(
                            R.drawable.ic_notification,
                            R.string.app_name,
                            R.string.running,
                            3));

    public SetupService() {
        super("SetupService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started in onCreate and stopped in onDestroy, so it is in place while every queued
        // request is handled.
        foregroundController.start();
        final PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "symefen:SymeFenSetupService");
        wakeLock.setReferenceCounted(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        foregroundController.stop();
    }

    /**
     * {@inheritDoc}
     */
    @SuppressLint("WakelockTimeout")
    @Override
    protected void onHandleIntent(Intent intent) {
        // Acquired without a timeout, hence the SuppressLint; finally releases it even when a
        // handler throws. That exception is swallowed, and no reply is sent for that request.
        wakeLock.acquire();
        try {
            if (intent != null) {
                // Runs before the action and permission checks, so ServiceStarter sees every
                // delivered intent, including ones that are then dropped.
                ServiceStarter.onStarted(intent);
                final String action = intent.getAction();
                // With no action or without location permission nothing runs and the host gets no
                // reply. This gate also covers the geocoding actions, which do not use location
                // fences.
                if (action != null && hasLocationPermission()) {
                    // An action string that matches no case is ignored.
                    switch (action) {
                        case ACTION_START: {
                            Intent hostIntent = intent.getParcelableExtra(EXTRA_INTENT);
                            startGeofencing(hostIntent);
                            break;
                        }
                        case ACTION_STOP: {
                            Intent hostIntent = intent.getParcelableExtra(EXTRA_INTENT);
                            stopGeofencing(hostIntent);
                            break;
                        }
                        case ACTION_ADD_GEOFENCE: {
                            // Null when the extra is missing; each per-area method returns early
                            // on a null area.
                            final MonitoringArea area = intent.getParcelableExtra(EXTRA_LOCATION_AREA);
                            addGeofence(area);
                            break;
                        }
                        case ACTION_DELETE_GEOFENCE: {
                            final MonitoringArea area = intent.getParcelableExtra(EXTRA_LOCATION_AREA);
                            removeGeofence(area);
                            break;
                        }
                        case ACTION_MODIFY_GEOFENCE: {
                            final MonitoringArea area = intent.getParcelableExtra(EXTRA_LOCATION_AREA);
                            modifyGeofence(area);
                            break;
                        }
                        case ACTION_ADDRESS_LOOKUP: {
                            ParcelableLatLng location = intent.getParcelableExtra(EXTRA_LOCATION);
                            Intent hostIntent = intent.getParcelableExtra(EXTRA_INTENT);
                            reverseGeocode(location, hostIntent);
                            break;
                        }
                        case ACTION_COORD_LOOKUP: {
                            String address = intent.getStringExtra(EXTRA_ADDRESS);
                            Intent hostIntent = intent.getParcelableExtra(EXTRA_INTENT);
                            geocode(address, hostIntent);
                            break;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            wakeLock.release();
        }
    }

    /**
     * Registers the location fences of all stored areas, unless monitoring is already running.
     */
    private void startGeofencing(final Intent hostIntent) {
        final AreaDbHelper dbHelper = SymeFen.getInstance(getApplicationContext()).getDbHelper();
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final List<MonitoringArea> areaList = dbHelper.getAreas(db);
        // The areas are read and the helper is closed before any fence call, so the database is
        // not held open during the 30-second fence wait.
        dbHelper.close();

        FenceUpdateRequest.Builder builder = new FenceUpdateRequest.Builder();

        // An empty area table fails with area_db_empty before the PendingIntent is created, so
        // monitoring stays inactive.
        if (areaList.size() == 0) {
            failWithResource(hostIntent, R.string.area_db_empty);
            return;
        }

        Intent receiver = new Intent(this, GeofenceReceiver.class);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists. A non-null result
        // means monitoring already runs, and the else branch replies RESULT_OK without registering
        // anything.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                receiver, PendingIntentFlags.compat(PendingIntent.FLAG_NO_CREATE));
        if (pendingIntent == null) {
            // Creating it here is what makes isGeofenceActive return true from now on. Every fence
            // gets this same object, so stopGeofencing can remove them all through it.
            pendingIntent = PendingIntent.getBroadcast(this, 0,
                    receiver, PendingIntentFlags.compat(PendingIntent.FLAG_UPDATE_CURRENT));

            for (MonitoringArea area : areaList) {
                // Each area gets three fences under keys derived from its name. For example, "home"
                // gives "home_enter", "home_dwelling" and "home_exit". removeGeofence depends on these
                // suffixes.
                AwarenessFence enterFence = LocationFence.entering(area.getCenter().getLatitude(), area.getCenter().getLongitude(), area.getRadius());
                // The area's delay is in seconds and becomes the dwell time in milliseconds, for
                // example 120 gives 120000. The device must stay inside the radius that long
                // before the fence is true.
                AwarenessFence dwellingFence = LocationFence.in(
                        area.getCenter().getLatitude(), area.getCenter().getLongitude(), area.getRadius(), TimeUnit.SECONDS.toMillis(area.getDelay()));
                AwarenessFence exitFence = LocationFence.exiting(area.getCenter().getLatitude(), area.getCenter().getLongitude(), area.getRadius());

                builder.addFence(area.getName() + "_enter", enterFence, pendingIntent)
                        .addFence(area.getName() + "_dwelling", dwellingFence, pendingIntent)
                        .addFence(area.getName() + "_exit", exitFence, pendingIntent);
            }

            final FenceClient fenceClient = Awareness.getFenceClient(this);
            // All fences of all areas go in one update request, so they succeed or fail together;
            // FenceHelper.await gives up after 30 seconds.
            final FenceResult fenceResult = FenceHelper.await(fenceClient.updateFences(builder.build()), 30, TimeUnit.SECONDS);

            if (!fenceResult.isSuccessful()) {
                // Without fences the marker must go too, or monitoring would read as active.
                pendingIntent.cancel();
                failWithMessage(hostIntent, fenceResult.getErrorMessage(this, R.string.error_start_service));
                return;
            }

            Intent refreshMainIntent = new Intent(this, MainActivity.class);
            refreshMainIntent.setAction("com.zenrotro.symefen.services.action.REFRESH");
            // The refresh broadcast is sent only after the fences are registered, so the main
            // screen never shows monitoring as active while the update is still failing.
            LocalBroadcastManager.getInstance(this).sendBroadcast(refreshMainIntent);

            ResultSender.sendResult(this, hostIntent, Activity.RESULT_OK, null);
        } else
            ResultSender.sendResult(this, hostIntent, Activity.RESULT_OK, null);
    }

    /**
     * Stops geofence monitoring.
     */
    private void stopGeofencing(final Intent hostIntent) {
        // The lookup never creates the marker. If none exists, monitoring is already off and the
        // stop succeeds at once.
        final PendingIntent pending = PendingIntent.getBroadcast(this, 0, new Intent(this, GeofenceReceiver.class),
                PendingIntentFlags.compat(PendingIntent.FLAG_NO_CREATE));
        if (pending == null) {
            ResultSender.sendResult(this, hostIntent, Activity.RESULT_OK, null);
            return;
        }

        final FenceClient fenceClient = Awareness.getFenceClient(this);
        FenceUpdateRequest.Builder builder = new FenceUpdateRequest.Builder();

        // Removing by PendingIntent drops every fence registered with it, which is every area's
        // fences, without needing their keys.
        builder.removeFence(pending);

        final FenceResult fenceResult = FenceHelper.await(fenceClient.updateFences(builder.build()), 30, TimeUnit.SECONDS);

        // On failure the marker is kept, so isGeofenceActive still reports true and a later stop
        // request can try again.
        if (!fenceResult.isSuccessful()) {
            failWithMessage(hostIntent, fenceResult.getErrorMessage(this, R.string.error_stop_service));
            return;
        }

        // Cancelled only after the removal succeeded; from here on isGeofenceActive returns false.
        pending.cancel();

        Intent refreshMainIntent = new Intent(this, MainActivity.class);
        refreshMainIntent.setAction("com.zenrotro.symefen.services.action.REFRESH");
        LocalBroadcastManager.getInstance(this).sendBroadcast(refreshMainIntent);

        ResultSender.sendResult(this, hostIntent, Activity.RESULT_OK, null);
    }

    private void addGeofence(MonitoringArea area) {
        // While monitoring is inactive the area is not registered on its own. startGeofencing
        // registers every area it reads from the database when monitoring starts.
        if (area == null || !isGeofenceActive(this))
            return;

        AwarenessFence enterFence = LocationFence.entering(area.getCenter().getLatitude(), area.getCenter().getLongitude(), area.getRadius());
        AwarenessFence dwellingFence = LocationFence.in(area.getCenter().getLatitude(), area.getCenter().getLongitude(), area.getRadius(), TimeUnit.SECONDS.toMillis(area.getDelay()));
        AwarenessFence exitFence = LocationFence.exiting(area.getCenter().getLatitude(), area.getCenter().getLongitude(), area.getRadius());

        // Same request code and component as the marker, so FLAG_UPDATE_CURRENT returns the
        // existing PendingIntent. These fences are then removed along with the others when
        // monitoring stops.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(this, GeofenceReceiver.class), PendingIntentFlags.compat(PendingIntent.FLAG_UPDATE_CURRENT));

        final FenceClient fenceClient = Awareness.getFenceClient(this);
        FenceUpdateRequest.Builder builder = new FenceUpdateRequest.Builder()
                .addFence(area.getName() + "_enter", enterFence, pendingIntent)
                .addFence(area.getName() + "_dwelling", dwellingFence, pendingIntent)
                .addFence(area.getName() + "_exit", exitFence, pendingIntent);

        final FenceResult fenceResult = FenceHelper.await(fenceClient.updateFences(builder.build()), 30, TimeUnit.SECONDS);

        // These actions carry no host intent, so a failure is shown as a notification instead of a
        // result.
        if (!fenceResult.isSuccessful())
            NotificationHelper.showHeadlessNotification(this, R.string.error_add_geofence,
                    fenceResult.getErrorMessage(this, R.string.google_play_services_error));
    }

    /**
     * Removes a geofence.
     */
    private void removeGeofence(MonitoringArea area) {
        // Removal is by key only, so it works only if area.getName() returns the name the fences
        // were registered under.
        if (area == null || !isGeofenceActive(this))
            return;

        final FenceClient fenceClient = Awareness.getFenceClient(this);
        FenceUpdateRequest.Builder builder = new FenceUpdateRequest.Builder()
                .removeFence(area.getName() + "_enter")
                .removeFence(area.getName() + "_dwelling")
                .removeFence(area.getName() + "_exit");

        final FenceResult fenceResult = FenceHelper.await(fenceClient.updateFences(builder.build()), 30, TimeUnit.SECONDS);

        if (!fenceResult.isSuccessful())
            NotificationHelper.showHeadlessNotification(this, R.string.error_delete_geofence,
                    fenceResult.getErrorMessage(this, R.string.google_play_services_error));
    }

    /**
     * Modifies an existing geofence by registering its fences again under the same keys.
     */
    private void modifyGeofence(MonitoringArea area) {
        // Builds exactly the request addGeofence builds and differs only in its error title;
        // registering under an existing key replaces that fence.
        if (area == null || !isGeofenceActive(this))
            return;

        AwarenessFence enterFence = LocationFence.entering(area.getCenter().getLatitude(), area.getCenter().getLongitude(), area.getRadius());
        AwarenessFence dwellingFence = LocationFence.in(area.getCenter().getLatitude(), area.getCenter().getLongitude(), area.getRadius(), TimeUnit.SECONDS.toMillis(area.getDelay()));
        AwarenessFence exitFence = LocationFence.exiting(area.getCenter().getLatitude(), area.getCenter().getLongitude(), area.getRadius());

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(this, GeofenceReceiver.class), PendingIntentFlags.compat(PendingIntent.FLAG_UPDATE_CURRENT));

        final FenceClient fenceClient = Awareness.getFenceClient(this);
        FenceUpdateRequest.Builder builder = new FenceUpdateRequest.Builder()
                .addFence(area.getName() + "_enter", enterFence, pendingIntent)
                .addFence(area.getName() + "_dwelling", dwellingFence, pendingIntent)
                .addFence(area.getName() + "_exit", exitFence, pendingIntent);

        final FenceResult fenceResult = FenceHelper.await(fenceClient.updateFences(builder.build()), 30, TimeUnit.SECONDS);

        if (!fenceResult.isSuccessful())
            NotificationHelper.showHeadlessNotification(this, R.string.error_modify_geofence,
                    fenceResult.getErrorMessage(this, R.string.google_play_services_error));
    }

    /**
     * Looks up the address of a location and sends it back as result variables.
     */
    private void reverseGeocode(final ParcelableLatLng location, final Intent hostIntent) {

        // Starts empty so the isEmpty check below can tell a caught exception from a lookup that
        // simply found nothing.
        String errorMessage = "";
        List<Address> addresses = null;

        final Bundle resultExtras = new Bundle();

        // Without a geocoder backend on the device the request ends at once with code 2 and
        // service_not_available.
        if (!Geocoder.isPresent()) {
            resultExtras.putString("%errmsg", getString(R.string.service_not_available));
            ResultSender.sendResult(this, hostIntent, 2, resultExtras);
            return;
        }

        final Geocoder geocoder = new Geocoder(this);

        try {
            // At most one result is requested, and only the first address is used.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            errorMessage = getString(R.string.service_not_available);
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid latitude or longitude values.
            errorMessage = getString(R.string.invalid_input);
        }

        // Handle case where no address was found.
        if (addresses == null || addresses.size()  == 0) {
            // A caught exception's message takes precedence; no_address_found is used only when
            // nothing was thrown.
            if (errorMessage.isEmpty())
                errorMessage = getString(R.string.no_address_found);
            resultExtras.putString("%errmsg", errorMessage);
            ResultSender.sendResult(this, hostIntent, 2, resultExtras);
        } else {
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<>();

            // Fetch the address lines using getAddressLine
            // and join them into one string.
            for(int i = 0; i <= address.getMaxAddressLineIndex(); i++)
                addressFragments.add(address.getAddressLine(i));

            // getMaxAddressLineIndex is -1 for an address with no lines, so the loop adds nothing
            // and "%gtaddress" is empty. Otherwise the lines are joined with the platform line
            // separator, for example "1 Main St" and "Springfield" become two lines.
            resultExtras.putString("%gtaddress", TextUtils.join(System.getProperty("line.separator"),
                    addressFragments));

            // Optional fields are added only when non-null, so a missing field is absent from the
            // result rather than present as null.
            if (address.getCountryName() != null)
                resultExtras.putString("%gtcountryname", address.getCountryName());

            if (address.getCountryCode() != null)
                resultExtras.putString("%gtcountrycode", address.getCountryCode());

            if (address.getLocality() != null)
                resultExtras.putString("%gtlocality", address.getLocality());

            if (address.getPhone() != null)
                resultExtras.putString("%gtphone", address.getPhone());

            if (address.getPostalCode() != null)
                resultExtras.putString("%gtpostalcode", address.getPostalCode());

            if (address.getUrl() != null)
                resultExtras.putString("%gturl", address.getUrl());

            ResultSender.sendResult(this, hostIntent, Activity.RESULT_OK, resultExtras);
        }
    }

    /**
     * Looks up the coordinates of an address and sends them back as result variables.
     */
    private void geocode(final String addressString, final Intent hostIntent) {

        String errorMessage = "";
        List<Address> addresses = null;

        final Bundle resultExtras = new Bundle();

        if (!Geocoder.isPresent()) {
            resultExtras.putString("%errmsg", getString(R.string.service_not_available));
            ResultSender.sendResult(this, hostIntent, 2, resultExtras);
            return;
        }

        final Geocoder geocoder = new Geocoder(this);

        try {
            // At most one match is requested; a null address string ends in the
            // IllegalArgumentException branch.
            addresses = geocoder.getFromLocationName(addressString, 1);
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            errorMessage = getString(R.string.service_not_available);
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch a missing address.
            errorMessage = getString(R.string.invalid_input);
        }

        // Handle case where no address was found.
        if (addresses == null || addresses.size()  == 0) {
            if (errorMessage.isEmpty())
                errorMessage = getString(R.string.no_address_found);
            resultExtras.putString("%errmsg", errorMessage);
            ResultSender.sendResult(this, hostIntent, 2, resultExtras);
        } else {
            Address address = addresses.get(0);

            // Double.toString does not depend on the locale, so 51.5 is always "51.5".
            // SensorService's String.format output, by contrast, follows the default locale.
            resultExtras.putString("%gtaddresslat", Double.toString(address.getLatitude()));
            resultExtras.putString("%gtaddresslon", Double.toString(address.getLongitude()));

            ResultSender.sendResult(this, hostIntent, Activity.RESULT_OK, resultExtras);
        }
    }

    /**
     * Only looks up the marker PendingIntent and never creates it, so it is free of side effects
     * and other classes can call it to read the monitoring state.
     */
    public static boolean isGeofenceActive(Context context) {
        final PendingIntent pending = PendingIntent.getBroadcast(context, 0, new Intent(context, GeofenceReceiver.class),
                PendingIntentFlags.compat(PendingIntent.FLAG_NO_CREATE));
        return pending != null;
    }

    /**
     * Asks for the same permission set as SensorService: fine location, plus background location
     * from API 29.
     */
    private boolean hasLocationPermission() {
        List<String> permissions = new ArrayList<>();

        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        return PermissionChecker.check(
                this,
                permissions.toArray(new String[0]),
                R.string.tap_here);
    }

    /**
     * Resolves a string resource and replies with code 2, putting the text under "%errmsg".
     */
    private void failWithResource(Intent hostIntent, @StringRes int message) {
        final Bundle resultExtras = new Bundle();
        resultExtras.putString("%errmsg", getString(message));
        ResultSender.sendResult(this, hostIntent, 2, resultExtras);
    }

    /**
     * Same reply as failWithResource, for text that is already resolved, such as the message a
     * FenceResult builds.
     */
    private void failWithMessage(Intent hostIntent, String message) {
        final Bundle resultExtras = new Bundle();
        resultExtras.putString("%errmsg", message);
        ResultSender.sendResult(this, hostIntent, 2, resultExtras);
    }

    //
    // Intent methods
    //

    private static final String ACTION_STOP = "com.zenrotro.symefen.services.action.STOP";
    /**
     * Each action string must match the case in onHandleIntent's switch and the builder that sets
     * it; a mismatch drops the request silently.
     */
    private static final String ACTION_START = "com.zenrotro.symefen.services.action.START";
    private static final String ACTION_ADD_GEOFENCE = "com.zenrotro.symefen.services.action.ADD";
    private static final String ACTION_DELETE_GEOFENCE = "com.zenrotro.symefen.services.action.DELETE";
    private static final String ACTION_MODIFY_GEOFENCE = "com.zenrotro.symefen.services.action.MODIFY";
    private static final String ACTION_ADDRESS_LOOKUP = "com.zenrotro.symefen.services.action.ADDRESS_LOOKUP";
    private static final String ACTION_COORD_LOOKUP = "com.zenrotro.symefen.services.action.COORD_LOOKUP";
    /**
     * The host intent travels under this key; start, stop and both lookups read it to know where
     * to reply.
     */
    private static final String EXTRA_INTENT = "com.zenrotro.symefen.services.extra.HOST_INTENT";
    private static final String EXTRA_LOCATION_AREA = "com.zenrotro.symefen.services.extra.AREA";
    private static final String EXTRA_LOCATION = "com.zenrotro.symefen.services.extra.LOCATION";
    private static final String EXTRA_ADDRESS = "com.zenrotro.symefen.services.extra.ADDRESS";

    /**
     * The enqueue helpers start the service themselves through ServiceStarter and carry no host
     * intent, so these requests never send a result.
     */
    public static void enqueueAdd(final Context context, MonitoringArea area) {
        final Intent intent = new Intent(context, SetupService.class);
        intent.setAction(ACTION_ADD_GEOFENCE);
        intent.putExtra(EXTRA_LOCATION_AREA, area);
        ServiceStarter.start(context, intent);
    }

    public static void enqueueDelete(final Context context, MonitoringArea area) {
        final Intent intent = new Intent(context, SetupService.class);
        intent.setAction(ACTION_DELETE_GEOFENCE);
        intent.putExtra(EXTRA_LOCATION_AREA, area);
        ServiceStarter.start(context, intent);
    }

    public static void enqueueModify(final Context context, MonitoringArea area) {
        final Intent intent = new Intent(context, SetupService.class);
        intent.setAction(ACTION_MODIFY_GEOFENCE);
        intent.putExtra(EXTRA_LOCATION_AREA, area);
        ServiceStarter.start(context, intent);
    }

    /**
     * Returns the intent without starting the service. A null location reaches reverseGeocode
     * unchecked, and the exception it throws ends the request with no reply.
     */
    public static Intent addressLookupIntent(final Context context, ParcelableLatLng location, final Intent hostIntent) {
        final Intent intent = new Intent(context, SetupService.class);
        intent.setAction(ACTION_ADDRESS_LOOKUP);
        intent.putExtra(EXTRA_LOCATION, location);
        intent.putExtra(EXTRA_INTENT, hostIntent);
        return intent;
    }

    /**
     * Returns the intent for the caller to start; the address string is passed to Geocoder
     * unchanged.
     */
    public static Intent coordLookupIntent(final Context context, final String address, final Intent hostIntent) {
        final Intent intent = new Intent(context, SetupService.class);
        intent.setAction(ACTION_COORD_LOOKUP);
        intent.putExtra(EXTRA_ADDRESS, address);
        intent.putExtra(EXTRA_INTENT, hostIntent);
        return intent;
    }

    /**
     * Returns the intent for the caller to start; if monitoring already runs, handling it only
     * replies RESULT_OK.
     */
    public static Intent startIntent(final Context context, final Intent hostIntent) {
        final Intent intent = new Intent(context, SetupService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_INTENT, hostIntent);
        return intent;
    }

    /**
     * Returns the intent for the caller to start; if monitoring is already off, handling it only
     * replies RESULT_OK.
     */
    public static Intent stopIntent(final Context context, final Intent hostIntent) {
        final Intent intent = new Intent(context, SetupService.class);
        intent.setAction(ACTION_STOP);
        intent.putExtra(EXTRA_INTENT, hostIntent);
        return intent;
    }
}
