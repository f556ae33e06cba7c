/*
 * Application subclass that lazily creates the single AreaDbHelper. getInstance casts the
 * application context, so it works only while this class is the app's declared application.
 */
package com.zenrotro.symefen.core;

import android.app.Application;
import android.content.Context;

/**
 * The application; holds the one area database helper of the app.
 */
public class SymeFen extends Application {

    private AreaDbHelper dbHelper;

    public static SymeFen getInstance(Context context) {
        return (SymeFen) context.getApplicationContext();
    }

    /**
     * Synchronized so that first calls racing from the main thread and from service worker threads
     * still create only one helper.
     */
    public synchronized AreaDbHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = new AreaDbHelper(this);
        }
        return dbHelper;
    }
}
