/*
 * Immutable beacon identity made of a UUID plus major and minor numbers, compared and hashed on
 * all three so it can serve as a map key or set member.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.Preconditions;

import java.util.UUID;

public final class IBeacon {
    private final UUID uuid;
    public final int majorId;
    public final int minorId;

    public IBeacon(UUID uuid, int majorId, int minorId) {
        // Rejecting a null UUID here lets equals, hashCode and toString use it without null
        // checks.
        Preconditions.checkNotNull(uuid);

        this.uuid = uuid;
        this.majorId = majorId;
        this.minorId = minorId;
    }

    @Override
    public final boolean equals(/*nullable*/ Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IBeacon iBeacon = (IBeacon) o;

        if (majorId != iBeacon.majorId) return false;
        if (minorId != iBeacon.minorId) return false;
        return uuid.equals(iBeacon.uuid);
    }

    @Override
    public final int hashCode() {
        // For example, a UUID hash h with major 2 and minor 5 gives (31*h + 2)*31 + 5.
        int result = uuid.hashCode();
        result = 31 * result + majorId;
        result = 31 * result + minorId;
        return result;
    }

    @Override
    public final String toString() {
        return "IBeacon{" +
                "uuid=" + uuid +
                ", majorId=" + majorId +
                ", minorId=" + minorId +
                '}';
    }
}
