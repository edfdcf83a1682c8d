/*
 * Stand-in for Nearby Messages' MessageFilter: the iBeacon ids a subscription wants (null major or minor means
 * any).
 */
package com.google.android.gms.nearby.messages;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class MessageFilter {
    public final List<UUID> iBeaconUuids;

    private MessageFilter(List<UUID> iBeaconUuids) {
        this.iBeaconUuids = iBeaconUuids;
    }

    public static final class Builder {
        private final List<UUID> uuids = new ArrayList<>();

        /**
         * Unlike Nearby's filter, major and minor are dropped.
         */
        public Builder includeIBeaconIds(UUID proximityUuid, Short major, Short minor) {
            uuids.add(proximityUuid);
            return this;
        }

        public MessageFilter build() {
            return new MessageFilter(uuids);
        }
    }
}
