/*
 * Handles the add and delete intents built by the two factory methods on the IntentService worker
 * thread; HostIntentService calls handle with the host intent it took from the extras. Add builds
 * an area from the extras and tries insertArea, falling back to updateArea when the name is taken;
 * delete removes by name. Both answer the host with OK or a failure message, while AreaDbHelper
 * broadcasts the change and queues the fence update. An intent with any other action gets no
 * answer.
 */
package com.zenrotro.symefen.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;


import com.zenrotro.symefen.R;
import com.zenrotro.symefen.core.AreaDbHelper;
import com.zenrotro.symefen.core.MonitoringArea;
import com.zenrotro.symefen.core.ParcelableLatLng;
import com.zenrotro.symefen.core.SymeFen;

import plugin.PluginHelper.ResultSender;


/**
 * An {@code IntentService} subclass that carries out the host's geofence action: it stores an area
 * (adding it, or replacing the one of the same name) or deletes one, and answers the host.
 * Storing an area also updates the registered fences, through SetupService.
 */
public class HelperService extends HostIntentService {

    public HelperService() {
        // Notification id 4 for this service's foreground notice; LocationHelperService uses 5.
        super("HelperService", 4);
    }

    @Override
    void handle(Intent intent, Intent hostIntent) {
        if (ACTION_ADD_GEOFENCE.equals(intent.getAction()))
            addGeofence(intent, hostIntent);
        else if (ACTION_DELETE_GEOFENCE.equals(intent.getAction()))
            deleteGeofence(intent.getStringExtra(EXTRA_NAME), hostIntent);
    }

    /**
     * Stores the area described by the intent; an area of the same name is replaced.
     */
    private void addGeofence(Intent intent, Intent hostIntent) {
        final ParcelableLatLng center = new ParcelableLatLng();
        // The coordinates travel as floats and are widened to double here. A missing extra gives
        // 0.
        center.setLatitude(intent.getFloatExtra(EXTRA_LATITUDE, 0F));
        center.setLongitude(intent.getFloatExtra(EXTRA_LONGITUDE, 0F));

        final MonitoringArea area = new MonitoringArea();
        area.setName(intent.getStringExtra(EXTRA_NAME));
        area.setCenter(center);
        // Radius in whole metres is widened to double. A missing radius or delay becomes 0, and no
        // range check happens here.
        area.setRadius(intent.getIntExtra(EXTRA_RADIUS, 0));
        area.setDelay(intent.getIntExtra(EXTRA_DELAY, 0));

        final AreaDbHelper dbHelper = SymeFen.getInstance(getApplicationContext()).getDbHelper();
        // Starts as GENERIC_ERROR, so an exception before any result is set is answered as an
        // internal error.
        AreaDbHelper.GeofenceResult result = AreaDbHelper.GeofenceResult.GENERIC_ERROR;
        try {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            result = dbHelper.insertArea(db, area);
            // The replace path keeps the existing row and its rowid, so the area keeps its place
            // in the list. updateArea queues a modify rather than an add.
            if (result == AreaDbHelper.GeofenceResult.DUPLICATED_NAME)
                result = dbHelper.updateArea(db, area);
        } catch (Exception ignored) {
            // Answered as an internal error below.
        } finally {
            // Runs whether or not a write threw. The helper reopens the database on its next
            // getWritableDatabase call.
            dbHelper.close();
        }

        // DUPLICATED_NAME cannot reach this switch, because it was turned into an update above.
        // GENERIC_ERROR and any other value get the internal error text.
        switch (result) {
            case SUCCESS:
                ResultSender.sendResult(this, hostIntent, Activity.RESULT_OK, null);
                break;
            case MAX_NUMBER_OF_GEOFENCE:
                // Reached when 30 areas are stored already and the name is new.
                fail(hostIntent, getString(R.string.max_number_areas));
                break;
            default:
                fail(hostIntent, getString(R.string.internal_error));
        }
    }

    /**
     * Deletes the area of that name. A name that is not stored (or none at all) counts as
     * deleted already.
     */
    private void deleteGeofence(String name, Intent hostIntent) {
        // A null or empty name skips the database entirely and still answers OK.
        if (!TextUtils.isEmpty(name)) {
            final MonitoringArea area = new MonitoringArea();
            area.setName(name);

            final AreaDbHelper dbHelper = SymeFen.getInstance(getApplicationContext()).getDbHelper();
            try {
                // The GENERIC_ERROR returned for a name that is not stored is ignored, so only an
                // exception makes the delete fail.
                dbHelper.deleteArea(dbHelper.getWritableDatabase(), area);
            } catch (Exception e) {
                fail(hostIntent, getString(R.string.internal_error));
                // Returning after fail keeps the OK below from being sent as well; the finally
                // block still closes the helper.
                return;
            } finally {
                dbHelper.close();
            }
        }
        ResultSender.sendResult(this, hostIntent, Activity.RESULT_OK, null);
    }

    //
    // Intent methods
    //

    private static final String ACTION_ADD_GEOFENCE = "com.zenrotro.symefen.services.action.ADD_MODIFY_GEOFENCE";
    private static final String ACTION_DELETE_GEOFENCE = "com.zenrotro.symefen.services.action.DELETE_GEOFENCE";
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
        // An explicit component intent. The host intent is stored under EXTRA_INTENT, where
        // HostIntentService reads it back before calling handle.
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
