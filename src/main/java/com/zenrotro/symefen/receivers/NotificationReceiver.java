/*
 * Opens the system location settings when its notification action fires, then clears the
 * notification.
 */
package com.zenrotro.symefen.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import utils.NotificationHelper;

/**
 Receives notification actions to open the location settings
 **/
public class NotificationReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent settIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NEW_TASK is needed to start an activity from a receiver's context.
        settIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    
        try
        {
            context.startActivity(settIntent);
        }
        finally
        {
            // Placed in finally, so the notification is cleared even if the settings activity
            // fails to start.
            NotificationHelper.clearNotification(context);
        }
    }
}
