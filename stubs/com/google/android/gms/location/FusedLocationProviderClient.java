// Stand-in for Google Play services' fused location client (the fused provider is not available
// here): reads last known fixes from and hands update requests to Android's LocationManager.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Gives the device's last known location and requests location updates, through LocationManager.
 */
public class FusedLocationProviderClient {

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /**
     * The newest last known fix of all providers, or a null result when there is none. The task
     * fails when LocationManager refuses (for example without location permission).
     */
    @SuppressLint("MissingPermission")
    public Task<Location> getLastLocation() {
        final LocationManager manager = locationManager();
        Location newest = null;
        try {
            for (String provider : manager.getAllProviders()) {
                final Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || isNewer(location, newest))) {
                    newest = location;
                }
            }
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(newest);
    }

    /**
     * Sends location updates to {@code pendingIntent} from the provider that fits the request's
     * priority, in place of any earlier request for that PendingIntent.
     */
    @SuppressLint("MissingPermission")
    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent pendingIntent) {
        final LocationManager manager = locationManager();
        try {
            manager.removeUpdates(pendingIntent);
            // One LocationManager provider is picked by priority, where the fused provider blends
            // sources; an unknown priority throws inside this try and so fails the task.
            manager.requestLocationUpdates(providerFor(request.getPriority()),
                    request.getInterval(), request.getSmallestDisplacement(), pendingIntent);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    /**
     * Stops the updates sent to {@code pendingIntent}.
     */
    public Task<Void> removeLocationUpdates(PendingIntent pendingIntent) {
        final LocationManager manager = locationManager();
        try {
            manager.removeUpdates(pendingIntent);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static String providerFor(int priority) {
        switch (priority) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
                return LocationManager.GPS_PROVIDER;
            case LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY:
            case LocationRequest.PRIORITY_LOW_POWER:
                return LocationManager.NETWORK_PROVIDER;
            case LocationRequest.PRIORITY_NO_POWER:
                return LocationManager.PASSIVE_PROVIDER;
            default:
                throw new IllegalArgumentException("Unknown priority " + priority);
        }
    }

    /**
     * Compares by elapsed realtime when both fixes carry it, else by wall-clock time.
     */
    private static boolean isNewer(Location candidate, Location current) {
        if (candidate.getElapsedRealtimeNanos() != 0 && current.getElapsedRealtimeNanos() != 0) {
            return candidate.getElapsedRealtimeNanos() > current.getElapsedRealtimeNanos();
        }
        return candidate.getTime() > current.getTime();
    }
}
