/*
 * Forwards each Play Services location update to the host as a query request for QueryLocation.
 * The fix is packed in a pass-through bundle, which QueryReceiver later turns into location
 * variables.
 */
package com.zenrotro.symefen.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.zenrotro.symefen.ui.QueryLocation;
import com.google.android.gms.location.LocationResult;

import plugin.PluginHelper;

import java.util.List;

/**
 Receives location updated intents from Play Services
 **/
public class LocationReceiver
    extends BroadcastReceiver
{
    /**
     Builds a Query Location intent
     @return Built intent
     **/
    private Intent buildQueryLocationIntent()
    {
        return new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY").putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", QueryLocation.class.getName());
    }
    
    @Override
    public void onReceive(final Context context, Intent intent)
    {
        // Broadcasts without a LocationResult are ignored.
        if (LocationResult.hasResult(intent))
        {
            LocationResult result = LocationResult.extractResult(intent);
            if (result == null)
                return;
            
            Location location = result.getLastLocation();
            
            // When getLastLocation is null, the newest entry of getLocations is used instead; an
            // empty list or a null entry ends the update with nothing sent.
            if(location == null)
            {
                final List<Location> locations = result.getLocations();
                
                if (locations.size() > 0)
                    location = locations.get(locations.size() - 1);
                
                if (location == null)
                    return;
            }
            
            Bundle bundle = new Bundle();
            // The key matches the one QueryReceiver reads back with getParcelable.
            bundle.putParcelable("com.zenrotro.symefen.receiver.extra.LOCATION", location);
            
            Intent i = buildQueryLocationIntent();
            PluginHelper.PluginBundleHelper.setBundle(i, bundle);
            
            context.sendBroadcast(i);
        }
    }
}
