// Stand-in for Google Play services' fence update request (the on-device service is not available
// here): an ordered list of fence adds and removes that FenceClient applies to its registry.
package com.google.android.gms.awareness.fence;

import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Adds and removes fences, in the order they were put on the builder.
 */
public final class FenceUpdateRequest {

    private interface Operation {
        void apply(Map<String, AwarenessFence> fences, Map<String, PendingIntent> intents);
    }

    private final List<Operation> operations;

    private FenceUpdateRequest(List<Operation> operations) {
        this.operations = Collections.unmodifiableList(new ArrayList<>(operations));
    }

    /**
     * Stand-in plumbing for FenceClient: applies the operations in order to the registry's
     * key-to-fence and key-to-PendingIntent maps.
     */
    public void applyTo(Map<String, AwarenessFence> fences, Map<String, PendingIntent> intents) {
        for (Operation operation : operations) {
            operation.apply(fences, intents);
        }
    }

    /**
     * Collects fence adds and removes.
     */
    public static final class Builder {
        private final List<Operation> operations = new ArrayList<>();

        /**
         * Registers a fence under a key, replacing any fence under the same key.
         */
        public Builder addFence(final String key, final AwarenessFence fence,
                final PendingIntent pendingIntent) {
            operations.add((fences, intents) -> {
                fences.put(key, fence);
                intents.put(key, pendingIntent);
            });
            return this;
        }

        /**
         * Removes the fence registered under a key.
         */
        public Builder removeFence(final String key) {
            operations.add((fences, intents) -> {
                fences.remove(key);
                intents.remove(key);
            });
            return this;
        }

        /**
         * Removes every fence registered with an equal PendingIntent.
         */
        public Builder removeFence(final PendingIntent pendingIntent) {
            operations.add((fences, intents) -> {
                final Iterator<Map.Entry<String, PendingIntent>> entries =
                        intents.entrySet().iterator();
                while (entries.hasNext()) {
                    final Map.Entry<String, PendingIntent> entry = entries.next();
                    if (entry.getValue() != null && entry.getValue().equals(pendingIntent)) {
                        fences.remove(entry.getKey());
                        entries.remove();
                    }
                }
            });
            return this;
        }

        public FenceUpdateRequest build() {
            return new FenceUpdateRequest(operations);
        }
    }
}
