/*
 * Handles fire-setting broadcasts from the plugin host: once the action and the stored bundle pass
 * their checks, a RequestType ordinal read from the bundle picks the request. Distance and
 * monitor-status requests are answered at once through sendResult. The other requests build an
 * intent with SetupService, SensorService, LocationHelperService or HelperService from the
 * original plugin intent and hand it to the inherited start or startWithResult. These deferred
 * paths set result code 3 before starting the service, and where the start is wrapped in
 * try/catch, a thrown exception ends in finish(false). Geofence and location requests are split
 * out into handleGeofence and handleLocation, which reassign the incoming intent to the helper
 * intent before starting it.
 */
package com.zenrotro.symefen.receivers;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenrotro.symefen.R;
import com.zenrotro.symefen.core.ParcelableLatLng;
import com.zenrotro.symefen.services.HelperService;
import com.zenrotro.symefen.services.LocationHelperService;
import com.zenrotro.symefen.services.SensorService;
import com.zenrotro.symefen.services.SetupService;
import com.google.android.gms.location.LocationRequest;

import symefen.request.RequestHelper;
import symefen.request.RequestType;
import symefen.request.GeofenceRequest;
import symefen.request.LocationRequest.LocationPriority;

import starter.ServiceStarter;

/**
 Receives fire setting requests from the plugin host
 **/
public class FireReceiver
    extends ServiceStarter
{
    /**
     Creates a receiver
     **/
    public FireReceiver()
    {
        // Passes true to the ServiceStarter constructor, where QueryReceiver passes false.
        super(true);
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
    
        // Broadcasts with any other action are ignored without touching the result code.
        if("com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction()))
        {
            RequestHelper.checkIntent(intent);
    
            // The host's BUNDLE extra holds the stored settings; its TYPE entry decides the branch
            // below.
            Bundle localeBundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
            RequestHelper.checkBundle(localeBundle);
    
            // bundleChecker comes from ServiceStarter; a bundle it rejects ends the broadcast with
            // no action taken.
            boolean valid = bundleChecker.isValid(localeBundle);
    
            if(valid)
            {
                // TYPE is stored as a RequestType ordinal, so it must lie within the enum's range;
                // a missing key reads as 0, the first constant.
                RequestType requestType = RequestType.values()[localeBundle.getInt("com.example.symefen.extra.TYPE")];
    
                switch(requestType)
                {
                    case STATUS_CHANGE:
                    {
                        boolean enable = localeBundle.getBoolean("com.example.symefen.extra.STATUS");
    
                        Intent fireSetup;
    
                        // The result code is set only for an ordered broadcast, but the setup
                        // service is started or stopped either way.
                        if(isOrderedBroadcast())
                            setResultCode(3);
    
                        // STATUS true builds a start intent and false a stop intent, both from the
                        // original plugin intent.
                        if(enable)
                            fireSetup = SetupService.startIntent(context, intent);
                        else
                            fireSetup = SetupService.stopIntent(context, intent);
    
                        try
                        {
                            start(context, fireSetup);
                        }
                        catch(Exception e)
                        {
                            finish(false);
                        }
                    }
                    break;
    
                    case FIRE_DISTANCE:
                    {
                        // Result code 3 is set before parsing, so a parse failure below returns
                        // with that code already in place and nothing started.
                        setResultCode(3);
    
                        float aLat, aLon, bLat, bLon;
    
                        try
                        {
                            // Coordinates are stored as text; a missing key falls back to "",
                            // which parseFloat rejects with NumberFormatException, so any absent
                            // or malformed value ends the branch.
                            aLat = Float.parseFloat(localeBundle.getString("com.example.symefen.extra.DISTANCE_A_LAT", ""));
                            aLon = Float.parseFloat(localeBundle.getString("com.example.symefen.extra.DISTANCE_A_LON", ""));
    
                            bLat = Float.parseFloat(localeBundle.getString("com.example.symefen.extra.DISTANCE_B_LAT", ""));
                            bLon = Float.parseFloat(localeBundle.getString("com.example.symefen.extra.DISTANCE_B_LON", ""));
                        }
                        catch(NumberFormatException e)
                        {
                            return;
                        }
    
                        // distanceBetween writes the distance in metres into element 0, so the
                        // array needs at least one slot.
                        float[] distance = new float[1];
                        Location.distanceBetween(aLat, aLon, bLat, bLon, distance);
    
                        Bundle replyBundle = new Bundle();
                        // The metres value goes back as text, e.g. 1523.7f becomes "1523.7", under
                        // %gtdistance.
                        replyBundle.putString("%gtdistance", Float.toString(distance[0]));
    
                        sendResult(intent, replyBundle, true);
                    }
                    break;
    
                    case FIRE_QUERY_MONITOR_STATUS:
                    {
                        // A missing MONITOR_TYPE reads as 0 and therefore queries geofence
                        // monitoring.
                        int monitorType = localeBundle.getInt("com.example.symefen.extra.MONITOR_TYPE");
    
                        Bundle res = new Bundle();
    
                        //0 is geofence monitoring, anything else is location monitoring
                        if(monitorType == 0)
                        {
                            // The status is reported as the lowercase string "true" or "false".
                            if(SetupService.isGeofenceActive(context))
                                res.putString("%gtstatus", Boolean.TRUE.toString().toLowerCase());
                            else
                                res.putString("%gtstatus", Boolean.FALSE.toString().toLowerCase());
                        }
                        else
                        {
                            if(LocationHelperService.isLocationTracking(context))
                                res.putString("%gtstatus", Boolean.TRUE.toString().toLowerCase());
                            else
                                res.putString("%gtstatus", Boolean.FALSE.toString().toLowerCase());
                        }
    
                        sendResult(intent, res, true);
                    }
                    break;
    
                    case FIRE_LOCATION:
                        // Start, stop and last-fix location requests are all resolved in
                        // handleLocation.
                        handleLocation(context, intent, localeBundle);
                        break;
    
                    case FIRE_ORIENTATION:
                    {
                        setResultCode(3);
    
                        try
                        {
                            // Orientation and compass requests go through startWithResult rather
                            // than start, each with a SensorService intent built from the plugin
                            // intent.
                            Intent helperIntent = SensorService.orientationIntent(context, intent);
                            startWithResult(context, helperIntent);
                        }
                        catch(Exception e)
                        {
                            finish(false);
                        }
                    }
                    break;
    
                    case READ_COMPASS:
                    {
                        setResultCode(3);
    
                        try
                        {
                            Intent helperIntent = SensorService.compassIntent(context, intent);
                            startWithResult(context, helperIntent);
                        }
                        catch(Exception e)
                        {
                            finish(false);
                        }
                    }
                    break;
    
                    case FIRE_GEOCODING:
                    {
                        // Geocoding runs only for ordered broadcasts; others return before any
                        // result code is set.
                        if(!isOrderedBroadcast())
                            return;
    
                        // ADDRESS_LOOKUP picks between the coordinate-based intent from
                        // addressLookupIntent and the address-based one from coordLookupIntent.
                        if(localeBundle.getBoolean("com.example.symefen.extra.GEOCODING_ADDRESS_LOOKUP"))
                        {
                            //Reverse lookup
                            float lat, lon;
    
                            try
                            {
                                lat = Float.parseFloat(localeBundle.getString("com.example.symefen.extra.GEOCODING_LAT", ""));
                                lon = Float.parseFloat(localeBundle.getString("com.example.symefen.extra.GEOCODING_LON", ""));
                            }
                            catch(NumberFormatException e)
                            {
                                // Unparseable coordinates, including missing ones read as "", give
                                // result code 2 instead of 3 and start nothing.
                                setResultCode(2);
                                return;
                            }
    
                            // The parsed floats are wrapped in a ParcelableLatLng, the form
                            // addressLookupIntent takes.
                            ParcelableLatLng point = new ParcelableLatLng();
                            point.setLatitude(lat);
                            point.setLongitude(lon);
    
                            Intent geocodingIntent = SetupService.addressLookupIntent(context, point, intent);
    
                            setResultCode(3);
    
                            try
                            {
                                start(context, geocodingIntent);
                            }
                            catch(Exception e)
                            {
                                finish(false);
                            }
    
                        }
                        else
                        {
                            //Direct lookup
                            String address = localeBundle.getString("com.example.symefen.extra.GEOCODING_ADDRESS");
    
                            Intent geocodingIntent = SetupService.coordLookupIntent(context, address, intent);
    
                            setResultCode(3);
    
                            try
                            {
                                start(context, geocodingIntent);
                            }
                            catch(Exception e)
                            {
                                finish(false);
                            }
                        }
                    }
                    break;
    
                    case FIRE_GEOFENCE:
                        // Geofence requests also require an ordered broadcast.
                        if(!isOrderedBroadcast())
                            return;
    
                        handleGeofence(context, intent, localeBundle);
                        break;
                }
            }
        }
    }
    
    /**
     Starts geofence service
     @param context Calling context
     @param intent Plugin intent
     @param localeBundle Stored bundle
     **/
    private void handleGeofence(final Context context, Intent intent, final Bundle localeBundle)
    {
        // SUB_TYPE holds an enum constant's name, so valueOf must match it exactly; an unknown
        // name returns with no result code set.
        String subTypeStr = localeBundle.getString("com.example.symefen.extra.SUB_TYPE");
        GeofenceRequest.GeofenceSubType subType;
    
        try
        {
            subType = GeofenceRequest.GeofenceSubType.valueOf(subTypeStr);
        }
        catch(IllegalArgumentException e)
        {
            return;
        }
    
        switch(subType)
        {
            case ADD_MODIFY_GEOFENCE:
            {
                String name = localeBundle.getString("com.example.symefen.extra.GEOFENCE_NAME");
                Bundle resBundle = new Bundle();
    
                // Empty names are refused, and so are names containing a comma, because
                // QueryReceiver splits the stored GEOFENCES list on commas and such a name could
                // never be matched there.
                if(TextUtils.isEmpty(name))
                {
                    // A refusal sends a localized message under %errmsg through sendResult with
                    // false, and starts no service.
                    resBundle.putString("%errmsg", context.getString(R.string.name_empty));
                    sendResult(intent, resBundle, false);
    
                    return;
                }
                else if(name.contains(","))
                {
                    resBundle.putString("%errmsg", context.getString(R.string.name_not_valid));
                    sendResult(intent, resBundle, false);
    
                    return;
                }
    
                float lat;
                float lon;
                int radius;
                int loiteringDelay;
    
                try
                {
                    // Latitude, longitude, loitering delay and radius are all stored as text; a
                    // missing or malformed value, such as a radius of "50.5" for parseInt,
                    // produces the internal-error reply.
                    lat = Float.parseFloat(localeBundle.getString("com.example.symefen.extra.ORIG_LAT", ""));
                    lon = Float.parseFloat(localeBundle.getString("com.example.symefen.extra.ORIG_LON", ""));
                    loiteringDelay = Integer.parseInt(localeBundle.getString("com.example.symefen.extra.LOITERING_DELAY", ""));
                    radius = Integer.parseInt(localeBundle.getString("com.example.symefen.extra.RADIUS", ""));
                }
                catch(NumberFormatException e)
                {
                    resBundle.putString("%errmsg", context.getString(R.string.internal_error));
                    sendResult(intent, resBundle, false);
                    return;
                }
    
                // The plugin intent is replaced by the HelperService intent, which the shared
                // start step after the switch launches.
                intent = HelperService.createAddGeofenceIntent(context, intent, name, lat, lon, radius, loiteringDelay);
            }
            break;
    
            case DELETE_GEOFENCE:
            {
                String name = localeBundle.getString("com.example.symefen.extra.GEOFENCE_NAME");
                // Deletion needs only the name, which is passed on as stored.
                intent = HelperService.createDeleteGeofenceIntent(context, intent, name);
            }
            break;
    
            default:
                // Any other subtype returns without a result code or a service start.
                return;
        }
    
        // Only requests that built a helper intent reach this point; refused ones have already
        // returned.
        setResultCode(3);
    
        try
        {
            start(context, intent);
        }
        catch(Exception e)
        {
            finish(false);
        }
    }
    
    /**
     Handles a location request
     @param context Calling context
     @param intent Plugin intent
     @param localeBundle Stored bundle
     **/
    private void handleLocation(Context context, Intent intent, Bundle localeBundle)
    {
        // START false stops location tracking; START true either fetches the last known location
        // or starts periodic updates, depending on GET_LAST.
        if(localeBundle.getBoolean("com.example.symefen.extra.START"))
        {
            if(localeBundle.getBoolean("com.example.symefen.extra.GET_LAST"))
            {
                // A last-location request needs an ordered broadcast and is dropped otherwise.
                if(!isOrderedBroadcast())
                    return;
    
                setResultCode(3);
    
                intent = LocationHelperService.createLastLocationIntent(context, intent);
    
                try
                {
                    start(context, intent);
                }
                catch(Exception e)
                {
                    finish(false);
                }
            }
            else
            {
                //Get update interval
                long interval;
                // Without a DISPLACEMENT entry the minimum displacement stays 0.
                float minDistance = 0;
                LocationPriority updPriority;
                // Any LocationPriority not listed in the switch below keeps this one.
                int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    
                try
                {
                    // INTERVAL is a count of seconds as text. A missing value, a bad DISPLACEMENT
                    // or an UPD_TYPE ordinal outside LocationPriority all throw, the catch below
                    // takes them, and the request ends silently.
                    interval = Long.parseLong(localeBundle.getString("com.example.symefen.extra.INTERVAL", ""));
                    if(localeBundle.containsKey("com.example.symefen.extra.DISPLACEMENT"))
                        minDistance = Float.parseFloat(localeBundle.getString("com.example.symefen.extra.DISPLACEMENT", ""));
                    updPriority = LocationPriority.values()[localeBundle.getInt("com.example.symefen.extra.UPD_TYPE")];
                }
                catch(Exception e)
                {
                    return;
                }
    
                //Make priority
                switch(updPriority)
                {
                    case HIGH_PRECISION:
                        priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                        break;
    
                    case LOW_POWER:
                        priority = LocationRequest.PRIORITY_LOW_POWER;
                        break;
    
                    case NO_POWER:
                        priority = LocationRequest.PRIORITY_NO_POWER;
                        break;
                }
    
                if(isOrderedBroadcast())
                    setResultCode(3);
    
                // The interval becomes milliseconds through a long multiply, e.g. "30" gives
                // 30000.
                intent = LocationHelperService.createUpdatesIntent(context, interval*1000L, minDistance, priority, intent);
    
                try
                {
                    start(context, intent);
                }
                catch(Exception e)
                {
                    finish(false);
                }
            }
        }
        else
        {
            if(isOrderedBroadcast())
                setResultCode(3);
    
            // Stopping builds a stop intent from the plugin intent and starts it, setting the code
            // only for ordered broadcasts.
            intent = LocationHelperService.createStopIntent(context, intent);
            start(context, intent);
        }
    }
}
