// Stand-in for Google Play services' awareness fence client: keeps the registered fences in this
// process, follows the device's location through LocationManager while any are registered, sends
// each fence's PendingIntent when its state changes, and answers queries from the device's newest
// last known location.
package com.google.android.gms.awareness;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.awareness.fence.AwarenessFence;
import com.google.android.gms.awareness.fence.FenceQueryRequest;
import com.google.android.gms.awareness.fence.FenceQueryResponse;
import com.google.android.gms.awareness.fence.FenceState;
import com.google.android.gms.awareness.fence.FenceStateMap;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registers, removes and queries awareness fences of one application.
 */
public class FenceClient {

    /**
     * The fences of one application: key to fence, key to the PendingIntent it fires and key to the
     * state last worked out.
     */
    static final class Registry implements LocationListener {
        final Map<String, AwarenessFence> fences = new LinkedHashMap<>();
        final Map<String, PendingIntent> intents = new HashMap<>();
        private final Map<String, Integer> states = new HashMap<>();
        private final Context context;
        private boolean following;
        /** Works the states out again at the last known location, when a dwell time has passed. */
        final Runnable recheck = () -> update(lastLocation());

        Registry(Context context) {
            this.context = context;
        }

        @Override
        public void onLocationChanged(Location location) {
            update(location);
        }

        /**
         * Works out every fence's state at {@code location} and sends the PendingIntent of each
         * fence whose state changed (a new fence's first state is not sent); follows the device's
         * location while any fence is registered.
         */
        synchronized void update(Location location) {
            final FenceStateMap map = FenceQueryRequest.forFences(fences.keySet())
                    .answer(fences, location, recheck).getFenceStateMap();
            for (String key : map.getFenceKeys()) {
                final int state = map.getFenceState(key).getCurrentState();
                final Integer previous = states.put(key, state);
                if (previous != null && previous != state) {
                    send(key, state);
                }
            }
            states.keySet().retainAll(fences.keySet());
            follow(!fences.isEmpty());
        }

        private void send(String key, int state) {
            try {
                intents.get(key).send(context, 0, new Intent()
                        .putExtra(FenceState.EXTRA_FENCE_KEY, key)
                        .putExtra(FenceState.EXTRA_CURRENT_STATE, state));
            } catch (PendingIntent.CanceledException ignored) {
                // The app cancelled it: nobody is listening for this fence any more.
            }
        }

        @SuppressLint("MissingPermission")
        private void follow(boolean on) {
            if (on == following) {
                return;
            }
            following = on;
            final LocationManager manager =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (on) {
                for (String provider : manager.getAllProviders()) {
                    manager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper());
                }
            } else {
                manager.removeUpdates(this);
            }
        }

        /** The device's newest last known location, or null when it cannot be read. */
        Location lastLocation() {
            final Task<Location> last =
                    LocationServices.getFusedLocationProviderClient(context).getLastLocation();
            return last.isSuccessful() ? last.getResult() : null;
        }
    }

    private final Registry registry;

    FenceClient(Registry registry) {
        this.registry = registry;
    }

    /**
     * Applies the adds and removes of the request in order and returns a finished task. New fences
     * start from the device's last known location.
     */
    public Task<Void> updateFences(FenceUpdateRequest request) {
        synchronized (registry) {
            request.applyTo(registry.fences, registry.intents);
            registry.update(registry.lastLocation());
        }
        // Hands back a task that is already complete, whereas Play services completes the task
        // from updateFences later, once its service has applied the request.
        return Tasks.forResult(null);
    }

    /**
     * Works out the current state of the asked fences from the device's newest last known
     * location. The task fails when that location cannot be read.
     */
    public Task<FenceQueryResponse> queryFences(FenceQueryRequest request) {
        final Task<Location> lastLocation = LocationServices
                .getFusedLocationProviderClient(registry.context).getLastLocation();
        if (!lastLocation.isSuccessful()) {
            return Tasks.forException(lastLocation.getException());
        }
        synchronized (registry) {
            registry.update(lastLocation.getResult());
            return Tasks.forResult(request.answer(registry.fences, lastLocation.getResult(),
                    registry.recheck));
        }
    }
}
