package com.zenrotro.symefen.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.annotation.StringRes;

import com.zenrotro.symefen.R;
import com.zenrotro.symefen.core.AreaDbHelper;
import com.zenrotro.symefen.core.MonitoringArea;
import com.zenrotro.symefen.core.ParcelableLatLng;
import com.zenrotro.symefen.core.SymeFen;

import plugin.PluginHelper.ResultSender;

import starter.ServiceStarter;

/**
 * An {@code IntentService} subclass that carries out the host's geofence action: it stores an area
 * (adding it, or replacing the one of the same name) or deletes one, and answers the host.
 * Storing an area also updates the registered fences, through SetupService.
 */
public class HelperService extends IntentService {

    /**
     * Not reference counted, so the single release in onHandleIntent frees it however the
     * handling ended.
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
                            4));

    public HelperService() {
        super("HelperService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        foregroundController.start();
        final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "symefen:SymeFenHelperService");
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
        wakeLock.acquire();
        try {
            if (intent != null) {
                ServiceStarter.onStarted(intent);
                final String action = intent.getAction();
                final Intent hostIntent = intent.getParcelableExtra(EXTRA_INTENT);
                if (ACTION_ADD_GEOFENCE.equals(action))
                    addGeofence(intent, hostIntent);
                else if (ACTION_DELETE_GEOFENCE.equals(action))
                    deleteGeofence(intent.getStringExtra(EXTRA_NAME), hostIntent);
            }
        } catch (Exception ignored) {
        } finally {
            wakeLock.release();
        }
    }

    /**
     * Stores the area described by the intent; an area of the same name is replaced.
     */
    private void addGeofence(Intent intent, Intent hostIntent) {
        final ParcelableLatLng center = new ParcelableLatLng();
        center.setLatitude(intent.getFloatExtra(EXTRA_LATITUDE, 0F));
        center.setLongitude(intent.getFloatExtra(EXTRA_LONGITUDE, 0F));

        final MonitoringArea area = new MonitoringArea();
        area.setName(intent.getStringExtra(EXTRA_NAME));
        area.setCenter(center);
        area.setRadius(intent.getIntExtra(EXTRA_RADIUS, 0));
        area.setDelay(intent.getIntExtra(EXTRA_DELAY, 0));

        final AreaDbHelper dbHelper = SymeFen.getInstance(getApplicationContext()).getDbHelper();
        AreaDbHelper.GeofenceResult result = AreaDbHelper.GeofenceResult.GENERIC_ERROR;
        try {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            result = dbHelper.insertArea(db, area);
            if (result == AreaDbHelper.GeofenceResult.DUPLICATED_NAME)
                result = dbHelper.updateArea(db, area);
        } catch (Exception ignored) {
            // Answered as an internal error below.
        } finally {
            dbHelper.close();
        }

        switch (result) {
            case SUCCESS:
                ResultSender.sendResult(this, hostIntent, Activity.RESULT_OK, null);
                break;
            case DUPLICATED_NAME:
                fail(hostIntent, R.string.name_exist);
                break;
            case MAX_NUMBER_OF_GEOFENCE:
                fail(hostIntent, R.string.max_number_areas);
                break;
            default:
                fail(hostIntent, R.string.internal_error);
        }
    }

    /**
     * Deletes the area of that name. A name that is not stored (or none at all) counts as
     * deleted already.
     */
    private void deleteGeofence(String name, Intent hostIntent) {
        if (!TextUtils.isEmpty(name)) {
            final MonitoringArea area = new MonitoringArea();
            area.setName(name);

            final AreaDbHelper dbHelper = SymeFen.getInstance(getApplicationContext()).getDbHelper();
            try {
                dbHelper.deleteArea(dbHelper.getWritableDatabase(), area);
            } catch (Exception e) {
                fail(hostIntent, R.string.internal_error);
                return;
            } finally {
                dbHelper.close();
            }
        }
        ResultSender.sendResult(this, hostIntent, Activity.RESULT_OK, null);
    }

    /**
     * A failure result is code 2 with the message under %errmsg.
     */
    private void fail(Intent hostIntent, @StringRes int message) {
        final Bundle resultExtras = new Bundle();
        resultExtras.putString("%errmsg", getString(message));
        ResultSender.sendResult(this, hostIntent, 2, resultExtras);
    }

    //
    // Intent methods
    //

    private static final String ACTION_ADD_GEOFENCE = "com.zenrotro.symefen.services.action.ADD_MODIFY_GEOFENCE";
    private static final String ACTION_DELETE_GEOFENCE = "com.zenrotro.symefen.services.action.DELETE_GEOFENCE";
    private static final String EXTRA_INTENT = "com.zenrotro.symefen.services.extra.HOST_INTENT";
    private static final String EXTRA_NAME = "com.zenrotro.symefen.services.extra.GEOFENCE_NAME";
    private static final String EXTRA_LATITUDE = "com.zenrotro.symefen.services.extra.LATITUDE";
    private static final String EXTRA_LONGITUDE = "com.zenrotro.symefen.services.extra.LONGITUDE";
    private static final String EXTRA_RADIUS = "com.zenrotro.symefen.services.extra.RADIUS";
    private static final String EXTRA_DELAY = "com.zenrotro.symefen.services.extra.DELAY";

    /**
     * Builds the intent that stores an area (radius in metres, delay in seconds); hostIntent
     * receives the result.
     */
    public static Intent createAddGeofenceIntent(Context context, Intent hostIntent, String name,
                                                 float lat, float lon, int radius, int delay) {
        final Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_ADD_GEOFENCE);
        intent.putExtra(EXTRA_INTENT, hostIntent);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_LATITUDE, lat);
        intent.putExtra(EXTRA_LONGITUDE, lon);
        intent.putExtra(EXTRA_RADIUS, radius);
        intent.putExtra(EXTRA_DELAY, delay);
        return intent;
    }

    /**
     * Builds the intent that deletes the area of that name; hostIntent receives the result.
     */
    public static Intent createDeleteGeofenceIntent(Context context, Intent hostIntent, String name) {
        final Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_DELETE_GEOFENCE);
        intent.putExtra(EXTRA_INTENT, hostIntent);
        intent.putExtra(EXTRA_NAME, name);
        return intent;
    }
}
