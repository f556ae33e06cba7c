/*
 * Turns Awareness fence state changes into host query requests. Each fence key is a geofence name
 * followed by _enter, _exit or _dwelling. A TRUE state strips the suffix and broadcasts the name
 * and transition in a pass-through bundle for QueryReceiver. Dwelling fences also send the
 * bundle-less state query, both when they turn TRUE and when they turn FALSE.
 */
package com.zenrotro.symefen.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenrotro.symefen.ui.QueryGeofence;
import com.zenrotro.symefen.ui.QueryGeofenceState;
import com.google.android.gms.awareness.fence.FenceState;

import events.GeofenceEvent;

import plugin.PluginHelper;

/**
 Receives Play Services geofence changed events
 **/
public class GeofenceReceiver
    extends BroadcastReceiver
{
    /**
     Builds a Query Geofence intent
     @return Built intent
     **/
    private Intent buildQueryGeofenceIntent()
    {
        // A fresh intent is built on each call because each one gets its own pass-through bundle.
        return new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY").putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", QueryGeofence.class.getName());
    }
    
    /**
     Sends a specific transition to a QueryGeofence activity
     @param context Calling context
     @param name Name of geofence
     @param transition Transition to be sent
     **/
    private void sendTransition(Context context, String name, GeofenceEvent transition)
    {
        Bundle bundle = new Bundle();
        bundle.putString("com.zenrotro.symefen.services.extra.NAME", name);
        // The transition is stored by enum name, so QueryReceiver can rebuild it with
        // GeofenceEvent.valueOf.
        bundle.putString("com.zenrotro.symefen.services.extra.TRANS_TYPE", transition.name());
        
        Intent i = buildQueryGeofenceIntent();
        PluginHelper.PluginBundleHelper.setBundle(i, bundle);
        
        context.sendBroadcast(i);
    }
    
    @Override
    public void onReceive(final Context context, Intent intent)
    {
        //Get fence state
        FenceState fs = FenceState.extract(intent);
        String fenceKey = fs.getFenceKey();
        
        // States other than TRUE and FALSE are ignored.
        switch(fs.getCurrentState())
        {
            case FenceState.FALSE:
            {
                // A dwelling fence turning FALSE only prompts a state re-query; no transition is
                // sent.
                if(fs.getFenceKey().endsWith("_dwelling"))
                    sendQueryState(context);
            }
            break;
            
            case FenceState.TRUE:
            {
                if(fs.getFenceKey().endsWith("_enter"))
                {
                    // lastIndexOf strips only the final suffix, so "home_enter" yields "home" and
                    // "a_enter_enter" yields "a_enter".
                    final String name = fenceKey.substring(0, fenceKey.lastIndexOf("_enter"));
                    sendTransition(context, name, GeofenceEvent.ENTER);
                }
                else if(fs.getFenceKey().endsWith("_exit"))
                {
                    final String name = fenceKey.substring(0, fenceKey.lastIndexOf("_exit"));
                    sendTransition(context, name, GeofenceEvent.EXIT);
                }
                else
                {
                    // Keys ending in neither _enter nor _exit are taken as dwelling keys, which
                    // send both the transition and a state query.
                    final String name = fenceKey.substring(0, fenceKey.lastIndexOf("_dwelling"));
                    sendTransition(context, name, GeofenceEvent.DWELLING);
                    sendQueryState(context);
                }
            }
            break;
        }
    }
    
    /**
     * Built once and shared; it carries no pass-through bundle, and that is how QueryReceiver
     * tells a state query apart from an event.
     */
    private final static Intent queryStateIntent = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY").putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", QueryGeofenceState.class.getName());
    
    /**
     Requests to verify geofence state conditions
     @param context Calling context
     **/
    private void sendQueryState(Context context)
    {
        context.sendBroadcast(queryStateIntent);
    }
}
