/*
 * SQLite storage for monitoring areas, one row per area with the name as primary key. Callers pass
 * in a database they got from this helper. getAreas reads in rowid order; insertArea runs its
 * duplicate and count checks in one transaction; updateArea and deleteArea match on the name. Only
 * a write that changed a row reaches afterWrite, which sends a local broadcast and queues the
 * matching fence change. The helper keeps the application context, so it can outlive any activity.
 */
package com.zenrotro.symefen.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrotro.symefen.services.SetupService;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the monitoring areas in one table keyed by their unique name. Every successful write is
 * announced with {@link #ACTION_AREAS_CHANGED} through LocalBroadcastManager and handed to
 * SetupService, which updates the fences of a running monitoring.
 */
public class AreaDbHelper extends SQLiteOpenHelper {

    /**
     * The most areas that can be stored.
     */
    public static final int MAX_AREAS = 30;

    /**
     * Sent with no extras, so a receiver has to reload the whole list through getAreas.
     */
    public static final String ACTION_AREAS_CHANGED = "com.zenrotro.symefen.action.AREAS_CHANGED";

    /**
     * DUPLICATED_NAME and MAX_NUMBER_OF_GEOFENCE come only from insertArea. updateArea and
     * deleteArea return SUCCESS or GENERIC_ERROR.
     */
    public enum GeofenceResult {
        SUCCESS, DUPLICATED_NAME, MAX_NUMBER_OF_GEOFENCE, GENERIC_ERROR
    }

    private static final String DATABASE_NAME = "areas.db";
    /**
     * onUpgrade is empty, so raising this number without changing onUpgrade leaves the existing
     * table as it is.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE = "areas";
    private static final String COL_NAME = "name";
    private static final String COL_LATITUDE = "latitude";
    private static final String COL_LONGITUDE = "longitude";
    private static final String COL_RADIUS = "radius";
    private static final String COL_DELAY = "delay";

    /**
     * Shared by the duplicate check, update and delete. The name is bound to the placeholder as an
     * argument rather than put into the SQL text.
     */
    private static final String WHERE_NAME = COL_NAME + " = ?";

    private final Context context;

    public AreaDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because name is the primary key, the table itself also rejects a second row with the
        // same name. All other columns are NOT NULL.
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + COL_NAME + " TEXT PRIMARY KEY NOT NULL, "
                + COL_LATITUDE + " REAL NOT NULL, "
                + COL_LONGITUDE + " REAL NOT NULL, "
                + COL_RADIUS + " REAL NOT NULL, "
                + COL_DELAY + " INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is only version 1.
    }

    /**
     * All stored areas in the order they were added.
     */
    public List<MonitoringArea> getAreas(SQLiteDatabase db) {
        List<MonitoringArea> areas = new ArrayList<>();
        // Try-with-resources closes the cursor even if a column lookup throws. The column indexes
        // are looked up once, before the loop.
        try (Cursor cursor = db.query(TABLE, null, null, null, null, null, "rowid")) {
            int name = cursor.getColumnIndexOrThrow(COL_NAME);
            int latitude = cursor.getColumnIndexOrThrow(COL_LATITUDE);
            int longitude = cursor.getColumnIndexOrThrow(COL_LONGITUDE);
            int radius = cursor.getColumnIndexOrThrow(COL_RADIUS);
            int delay = cursor.getColumnIndexOrThrow(COL_DELAY);
            while (cursor.moveToNext()) {
                ParcelableLatLng center = new ParcelableLatLng();
                center.setLatitude(cursor.getDouble(latitude));
                center.setLongitude(cursor.getDouble(longitude));

                MonitoringArea area = new MonitoringArea();
                area.setName(cursor.getString(name));
                area.setCenter(center);
                area.setRadius(cursor.getDouble(radius));
                area.setDelay(cursor.getInt(delay));
                areas.add(area);
            }
        }
        return areas;
    }

    /**
     * Adds a new area. The name check and the count check run in one transaction with the insert.
     */
    public GeofenceResult insertArea(SQLiteDatabase db, final MonitoringArea area) {
        long row;
        db.beginTransaction();
        try {
            // Uses the column's default binary comparison, so Home and home count as different
            // names.
            if (DatabaseUtils.queryNumEntries(db, TABLE, WHERE_NAME, new String[]{area.getName()}) > 0) {
                // Returning here still runs the finally block. endTransaction without
                // setTransactionSuccessful rolls back, which undoes nothing because nothing was
                // written yet.
                return GeofenceResult.DUPLICATED_NAME;
            }
            // With 30 rows stored, the 31st add is refused. The duplicate check runs first, so a
            // duplicate name at the limit reports DUPLICATED_NAME.
            if (DatabaseUtils.queryNumEntries(db, TABLE) >= MAX_AREAS) {
                return GeofenceResult.MAX_NUMBER_OF_GEOFENCE;
            }
            // insert reports failure by returning -1 rather than throwing. The transaction is then
            // still marked successful, but nothing is committed.
            row = db.insert(TABLE, null, toValues(area));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (row == -1) {
            return GeofenceResult.GENERIC_ERROR;
        }
        // Reached only after the transaction has ended, so anyone reacting to the broadcast reads
        // the committed row.
        afterWrite(() -> SetupService.enqueueAdd(context, area));
        return GeofenceResult.SUCCESS;
    }

    /**
     * Replaces the stored area that has the same name.
     */
    public GeofenceResult updateArea(SQLiteDatabase db, final MonitoringArea area) {
        // Matches on the name, so an area cannot be renamed this way. An unknown name changes zero
        // rows, returns GENERIC_ERROR, and sends no broadcast.
        int rows = db.update(TABLE, toValues(area), WHERE_NAME, new String[]{area.getName()});
        if (rows == 0) {
            return GeofenceResult.GENERIC_ERROR;
        }
        afterWrite(() -> SetupService.enqueueModify(context, area));
        return GeofenceResult.SUCCESS;
    }

    /**
     * Deletes the stored area that has the same name.
     */
    public GeofenceResult deleteArea(SQLiteDatabase db, final MonitoringArea area) {
        // Zero rows means no such name was stored; nothing is broadcast and no fence removal is
        // queued then.
        int rows = db.delete(TABLE, WHERE_NAME, new String[]{area.getName()});
        if (rows == 0) {
            return GeofenceResult.GENERIC_ERROR;
        }
        afterWrite(() -> SetupService.enqueueDelete(context, area));
        return GeofenceResult.SUCCESS;
    }

    /**
     * Reads the center without a null check, so an area whose center was never set throws a
     * NullPointerException here, before any SQL runs.
     */
    private static ContentValues toValues(MonitoringArea area) {
        ContentValues values = new ContentValues();
        values.put(COL_NAME, area.getName());
        values.put(COL_LATITUDE, area.getCenter().getLatitude());
        values.put(COL_LONGITUDE, area.getCenter().getLongitude());
        values.put(COL_RADIUS, area.getRadius());
        values.put(COL_DELAY, area.getDelay());
        return values;
    }

    /**
     * Announces the change and passes it on to the fences. The row is stored already, so a
     * service that cannot be started (e.g. from the background) does not turn the write into a
     * failure.
     */
    private void afterWrite(Runnable fenceUpdate) {
        // The broadcast goes out before the fence update and whatever that update's outcome.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_AREAS_CHANGED));
        try {
            // Only RuntimeExceptions are swallowed; the result the caller gets stays SUCCESS.
            fenceUpdate.run();
        } catch (RuntimeException ignored) {
        }
    }
}
