// Stand-in for Google Play services' awareness API (the on-device service is not available here):
// hands out fence clients whose fences are kept in this process, one registry per application.
package com.google.android.gms.awareness;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Entry point of the awareness API. Each application object has its own fence registry, so a new
 * application starts with no fences.
 */
public final class Awareness {

    private static final Map<Context, FenceClient.Registry> REGISTRIES = new WeakHashMap<>();

    private Awareness() {
    }

    /**
     * Returns a client for the fences registered by the application that {@code context} belongs
     * to.
     */
    public static FenceClient getFenceClient(Context context) {
        final Context application = context.getApplicationContext() != null
                ? context.getApplicationContext()
                : context;
        FenceClient.Registry registry;
        synchronized (REGISTRIES) {
            registry = REGISTRIES.get(application);
            if (registry == null) {
                registry = new FenceClient.Registry(application);
                REGISTRIES.put(application, registry);
            }
        }
        return new FenceClient(registry);
    }
}
