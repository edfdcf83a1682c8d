/*
 * Value object pairing a group name with a cooldown length in seconds. Two instances are equal
 * only when both parts match, and the hash is built from the same two parts, so it can serve as a
 * key in hash-based collections.
 */
package com.calravik.retail.android.internal.model;

public final class Cooldown {
    public final String groupName;
    public final int cooldownSeconds;

    public Cooldown(String groupName, int cooldownSeconds) {
        this.groupName = groupName;
        this.cooldownSeconds = cooldownSeconds;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Cooldown cooldown = (Cooldown) o;

        // groupName is dereferenced here and in hashCode, so a null name throws
        // NullPointerException.
        if (!groupName.equals(cooldown.groupName)) return false;
        return cooldownSeconds == cooldown.cooldownSeconds;
    }

    @Override
    public final int hashCode() {
        int result = groupName.hashCode();
        result = 31 * result + cooldownSeconds;
        return result;
    }

    @Override
    public final String toString() {
        return "Cooldown{" +
                "cooldownSeconds=" + cooldownSeconds +
                ", groupName='" + groupName + '\'' +
                '}';
    }
}
