/*
 * Stand-in for Nearby Messages' IBeaconId: the proximity UUID, major and minor of an iBeacon message.
 */
package com.google.android.gms.nearby.messages;

import java.nio.ByteBuffer;
import java.util.UUID;

public class IBeaconId {
    private final UUID proximityUuid;
    private final short major, minor;

    public IBeaconId(UUID proximityUuid, short major, short minor) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    /**
     * This reads the content without a type check, while the library rejects a message that is not
     * an iBeacon id.
     */
    public static IBeaconId from(Message message) {
        ByteBuffer content = ByteBuffer.wrap(message.getContent());
        return new IBeaconId(new UUID(content.getLong(), content.getLong()), content.getShort(), content.getShort());
    }

    public UUID getProximityUuid() {
        return proximityUuid;
    }

    public short getMajor() {
        return major;
    }

    public short getMinor() {
        return minor;
    }
}
