/*
 * Answers the host's condition queries: the stored bundle's TYPE picks one of three checks, and
 * the pass-through bundle that GeofenceReceiver or LocationReceiver attached supplies the event
 * data. A geofence transition is matched against the stored names and condition codes, and a
 * received location fix always counts as a match. A request without pass-through data makes a
 * background thread ask Awareness which stored geofences are in the dwelling state. Matches set
 * result code 16 and, when the host asks, add % variables; the other outcomes set 17, apart from
 * 18 when the geofence PendingIntent is absent.
 */
package com.zenrotro.symefen.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenrotro.symefen.R;
import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.FenceClient;
import com.google.android.gms.awareness.fence.FenceQueryRequest;
import com.google.android.gms.awareness.fence.FenceQueryResponse;
import com.google.android.gms.awareness.fence.FenceState;
import com.google.android.gms.awareness.fence.FenceStateMap;

import symefen.request.RequestHelper;
import symefen.request.RequestType;

import events.GeofenceEvent;
import utils.PendingIntentFlags;

import plugin.PluginHelper;

import starter.ServiceStarter;

import fences.FenceResult;
import fences.FenceHelper;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 Receives condition queries from the plugin host
 **/
public class QueryReceiver
    extends ServiceStarter
{
    /**
     Creates a receiver
     **/
    public QueryReceiver()
    {
        // Passes false to ServiceStarter, where FireReceiver passes true.
        super(false);
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        //Check action
        if(!"com.twofortyfouram.locale.intent.action.QUERY_CONDITION".equals(intent.getAction()))
        {
            // A wrong action gets 17 at once, before any bundle is read.
            setResultCode(17);
            return;
        }
        
        RequestHelper.checkIntent(intent);
    
        final Bundle localeBundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        RequestHelper.checkBundle(localeBundle);
        
        // hasBundle looks for pass-through data in the extras; getBundle below may still return
        // null, and then received stays false.
        final boolean hasBundle = PluginHelper.PluginBundleHelper.hasBundle(intent.getExtras());
        
        String name = null;
        GeofenceEvent trans = null;
        Location location = null;
        //Set only when pass-through data was actually received
        boolean received = false;
        
        if(hasBundle)
        {
            final Bundle b = PluginHelper.PluginBundleHelper.getBundle(intent);
            
            if(b != null)
            {
                RequestHelper.checkBundle(b);
                name = b.getString("com.zenrotro.symefen.services.extra.NAME");
                try
                {
                    // A missing TRANS_TYPE makes valueOf(null) throw, and an unknown name throws
                    // too; both are swallowed and leave trans null.
                    trans = GeofenceEvent.valueOf(b.getString("com.zenrotro.symefen.services.extra.TRANS_TYPE"));
                }
                catch(Exception ignored){}
                // Requests from LocationReceiver carry a location and those from GeofenceReceiver
                // a name and transition; whatever is absent reads as null.
                location = b.getParcelable("com.zenrotro.symefen.receiver.extra.LOCATION");
                received = true;
            }
        }
    
        if(bundleChecker.isValid(localeBundle))
        {
            // TYPE is a RequestType ordinal, as in FireReceiver; types other than the three below
            // leave the result code untouched.
            RequestType requestType = RequestType.values()[localeBundle.getInt("com.example.symefen.extra.TYPE")];
    
            switch (requestType)
            {
                case QUERY_GEOFENCE_EVENT:
                {
                    // An event query is answered only when a name and transition arrived; a
                    // location update or a bare query is unsatisfied.
                    if (received && name != null && trans != null)
                        handleGeofenceEvent(context, intent, localeBundle, name, trans);
                    else
                        setResultCode(17);
                }
                break;
    
                case QUERY_LOCATION:
                {
                    if (received && location != null)
                        handleLocation(location, intent);
                    else
                        setResultCode(17);
                }
                break;
    
                case QUERY_GEOFENCE_STATE:
                {
                    // A state query is checked only when no pass-through data arrived, as with the
                    // bundle-less broadcast from GeofenceReceiver.sendQueryState; requests that
                    // carry event data are unsatisfied here.
                    if (received)
                        setResultCode(17);
                    else
                        handleGeofenceState(context, intent, localeBundle);
                }
                break;
            }
        }
        else
            setResultCode(17);
    }
    
    /**
     Handles a geofence state request
     @param context Calling context
     @param intent Plugin intent
     @param localeBundle Stored bundle
     **/
    private void handleGeofenceState(final Context context, final Intent intent, final Bundle localeBundle)
    {
        // goAsync keeps the broadcast open while the fence query runs on another thread; each
        // return path below sets a code and calls finish once.
        final BroadcastReceiver.PendingResult pendingResult = goAsync();
    
        new Thread()
        {
            @Override
            public void run()
            {
                //Check if our receiver is active
                final Intent i = new Intent(context, GeofenceReceiver.class);
                int pendingFlag = PendingIntentFlags.compat(PendingIntent.FLAG_NO_CREATE);
                
                // With FLAG_NO_CREATE, getBroadcast returns null instead of creating one, so null
                // means no matching PendingIntent for GeofenceReceiver with request code 0 exists,
                // which is answered with 18.
                final PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, pendingFlag);
                if (pi == null)
                {
                    pendingResult.setResultCode(18);
                    pendingResult.finish();
                    return;
                }
                
                final String geofences = localeBundle.getString("com.example.symefen.extra.GEOFENCES");
                
                if (TextUtils.isEmpty(geofences))
                {
                    pendingResult.setResultCode(17);
                    pendingResult.finish();
                    return;
                }
                
                final FenceClient fenceClient = Awareness.getFenceClient(context);
                
                // The stored names come from the comma-separated GEOFENCES string, e.g.
                // "home,work" gives the keys home_dwelling and work_dwelling.
                final String[] geofenceSet = geofences.split(",");
                ArrayList<String> inside = new ArrayList<>();
                ArrayList<String> geofenceKeys = new ArrayList<>();
                
                //Get the list of the geofence names
                for(String geofence : geofenceSet)
                    geofenceKeys.add(geofence + "_dwelling");
    
                // The query waits through FenceHelper.await with a 6-second limit; an unsuccessful
                // result is unsatisfied.
                final FenceResult result = FenceHelper.await(fenceClient.queryFences(FenceQueryRequest.forFences(geofenceKeys)), 6L, TimeUnit.SECONDS);
    
                if(!result.isSuccessful())
                {
                    pendingResult.setResultCode(17);
                    pendingResult.finish();
                    return;
                }
                
                // A missing state map or key set is also treated as unsatisfied.
                FenceStateMap stateMap = ((FenceQueryResponse) result.getResult()).getFenceStateMap();
                if (stateMap == null)
                {
                    pendingResult.setResultCode(17);
                    pendingResult.finish();
                    return;
                }
    
                final Set<String> observed = stateMap.getFenceKeys();
                if (observed == null)
                {
                    pendingResult.setResultCode(17);
                    pendingResult.finish();
                    return;
                }
    
                for (String key: observed)
                {
                    FenceState state = stateMap.getFenceState(key);
                    
                    // Only TRUE states count, and the _dwelling suffix is cut off again; with the
                    // keys above and only home_dwelling TRUE, inside becomes ["home"].
                    if(state != null && state.getCurrentState() == FenceState.TRUE)
                        inside.add(key.substring(0, key.lastIndexOf("_dwelling")));
                }
    
                //Satisfied only if at least one geofence matched
                if(inside.size() > 0)
                {
                    // %gtareas is attached only when ConditionHelper.isQueried reports the host
                    // wants variables; the code is 16 either way.
                    if(PluginHelper.ConditionHelper.isQueried(intent.getExtras()))
                    {
                        Bundle results = new Bundle();
                        results.putStringArrayList("%gtareas", inside);
                        PluginHelper.putResults(pendingResult.getResultExtras(true), results);
                    }
                    pendingResult.setResultCode(16);
                    pendingResult.finish();
                }
                else
                {
                    pendingResult.setResultCode(17);
                    pendingResult.finish();
                }
            }
        }.start();
    }
    
    /**
     Handles a received location
     @param location Received location
     @param intent Stored plugin intent
     **/
    private void handleLocation(Location location, Intent intent)
    {
        // Variables are added only when isQueried is true; a received location always makes the
        // condition satisfied.
        if(PluginHelper.ConditionHelper.isQueried(intent.getExtras()))
            PluginHelper.putResults(getResultExtras(true), locationResults(location));
        setResultCode(16);
    }
    
    /**
     Builds the variables of a location fix
     @param location Location fix
     @return The variables
     **/
    public static Bundle locationResults(Location location)
    {
        // Speed, accuracy, altitude and bearing appear only when the fix has them, so consumers
        // must allow them to be absent; latitude, longitude and time are always set, all as
        // strings.
        Bundle results = new Bundle();
    
        if(location.hasSpeed())
            results.putString("%gtspeed", Float.toString(location.getSpeed()));
        if(location.hasAccuracy())
            results.putString("%gtaccuracy", Float.toString(location.getAccuracy()));
        if(location.hasAltitude())
            results.putString("%gtaltitude", Double.toString(location.getAltitude()));
        if(location.hasBearing())
            results.putString("%gtbearing", Float.toString(location.getBearing()));
    
        results.putString("%gtlatitude", Double.toString(location.getLatitude()));
        results.putString("%gtlongitude", Double.toString(location.getLongitude()));
        // getTime is milliseconds since the Unix epoch.
        results.putString("%gttime", Long.toString(location.getTime()));
        return results;
    }
    
    /**
     Handles a geofence event request
     @param context Calling context
     @param intent Plugin intent
     @param localeBundle Stored bundle
     @param name Received geofence name
     @param trans Received transition
     **/
    private void handleGeofenceEvent(Context context, Intent intent, Bundle localeBundle, String name, GeofenceEvent trans)
    {
        // CONDITIONS holds GeofenceEvent codes as strings; a missing list or an empty GEOFENCES
        // string is unsatisfied.
        ArrayList<String> conditionsList = localeBundle.getStringArrayList("com.example.symefen.extra.CONDITIONS");
    
        if(conditionsList == null)
        {
            setResultCode(17);
            return;
        }
        
        final String geofences = localeBundle.getString("com.example.symefen.extra.GEOFENCES");
    
        if(TextUtils.isEmpty(geofences))
        {
            setResultCode(17);
            return;
        }
        
        // Each stored name equal to the received one is tested against every code, and each code
        // that fromCode maps to the received transition adds that name, so repeated names or codes
        // give repeated entries. For example, stored "home,work" with name "home", trans ENTER and
        // one code mapping to ENTER yields ["home"].
        final String[] geofenceSet = geofences.split(",");
        ArrayList<String> inside = new ArrayList<>();
        
        //Get the list of the geofence names
        for (String geofence : geofenceSet)
        {
            //Test status
            if(name.equals(geofence))
                for(String sConditionCode : conditionsList)
                    try
                    {
                        // Codes that are not integers are skipped instead of failing the query.
                        if(GeofenceEvent.fromCode(Integer.parseInt(sConditionCode)) == trans)
                            inside.add(geofence);
                    } catch(NumberFormatException ignored){}
        }
        
        //Satisfied only if at least one geofence matched
        if(inside.size() > 0)
        {
            if(PluginHelper.ConditionHelper.isQueried(intent.getExtras()))
            {
                Bundle results = new Bundle();
                results.putStringArrayList("%gtareas", inside);
            
                // %gtevent carries a localized label for the transition.
                switch (trans)
                {
                    case EXIT:
                        results.putString("%gtevent", context.getString(R.string.exit));
                        break;
                    case DWELLING:
                        results.putString("%gtevent", context.getString(R.string.dwelling));
                        break;
                    case ENTER:
                        results.putString("%gtevent", context.getString(R.string.enter));
                        break;
                }
                PluginHelper.putResults(getResultExtras(true), results);
            }
            setResultCode(16);
        }
        else
            setResultCode(17);
    }
}
