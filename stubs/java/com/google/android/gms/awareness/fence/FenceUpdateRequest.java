/*
 * Stand-in for Awareness' FenceUpdateRequest: fences to add under a key with their PendingIntent, and keys to
 * remove.
 */
package com.google.android.gms.awareness.fence;

import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.List;

public final class FenceUpdateRequest {
    public final List<Registration> additions;
    public final List<String> removals;

    private FenceUpdateRequest(List<Registration> additions, List<String> removals) {
        this.additions = additions;
        this.removals = removals;
    }

    public static final class Registration {
        public final String key;
        public final AwarenessFence fence;
        public final PendingIntent pendingIntent;

        Registration(String key, AwarenessFence fence, PendingIntent pendingIntent) {
            this.key = key;
            this.fence = fence;
            this.pendingIntent = pendingIntent;
        }
    }

    public static final class Builder {
        private final List<Registration> additions = new ArrayList<>();
        private final List<String> removals = new ArrayList<>();

        public Builder addFence(String key, AwarenessFence fence, PendingIntent pendingIntent) {
            additions.add(new Registration(key, fence, pendingIntent));
            return this;
        }

        public Builder removeFence(String key) {
            removals.add(key);
            return this;
        }

        public FenceUpdateRequest build() {
            return new FenceUpdateRequest(additions, removals);
        }
    }
}
