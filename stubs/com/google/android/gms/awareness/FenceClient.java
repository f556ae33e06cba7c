// Stand-in for Google Play services' awareness fence client: keeps the registered fences in this
// process and answers queries from the device's newest last known location.
package com.google.android.gms.awareness;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;

import com.google.android.gms.awareness.fence.AwarenessFence;
import com.google.android.gms.awareness.fence.FenceQueryRequest;
import com.google.android.gms.awareness.fence.FenceQueryResponse;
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
     * The fences of one application: key to fence and key to the PendingIntent it fires.
     */
    static final class Registry {
        final Map<String, AwarenessFence> fences = new LinkedHashMap<>();
        final Map<String, PendingIntent> intents = new HashMap<>();
    }

    private final Context context;
    private final Registry registry;

    FenceClient(Context context, Registry registry) {
        this.context = context;
        this.registry = registry;
    }

    /**
     * Applies the adds and removes of the request in order and returns a finished task.
     */
    public Task<Void> updateFences(FenceUpdateRequest request) {
        synchronized (registry) {
            request.applyTo(registry.fences, registry.intents);
        }
        return Tasks.forResult(null);
    }

    /**
     * Works out the current state of the asked fences from the device's newest last known
     * location. The task fails when that location cannot be read.
     */
    public Task<FenceQueryResponse> queryFences(FenceQueryRequest request) {
        final Task<Location> lastLocation =
                LocationServices.getFusedLocationProviderClient(context).getLastLocation();
        if (!lastLocation.isSuccessful()) {
            return Tasks.forException(lastLocation.getException());
        }
        final Map<String, AwarenessFence> fences;
        synchronized (registry) {
            fences = new LinkedHashMap<>(registry.fences);
        }
        return Tasks.forResult(request.answer(fences, lastLocation.getResult()));
    }
}
