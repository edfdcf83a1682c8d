package com.calravik.retail.android.internal.model;

public final class TimedValue {
    public final String value;
    public final long expiryTime;

    public TimedValue(String value, long expiryTime) {
        this.value = value;
        this.expiryTime = expiryTime;
    }

    @Override
    public final boolean equals(/*Nullable*/ Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimedValue that = (TimedValue) o;

        if (expiryTime != that.expiryTime) return false;
        // A null value is allowed and equals only another null value with the same expiry time.
        return value != null ? value.equals(that.value) : that.value == null;
    }

    @Override
    public final int hashCode() {
        int result = value != null ? value.hashCode() : 0;
        // Folds the 64-bit expiry into 32 bits by xoring its high and low halves, the same mix
        // Long.hashCode uses.
        result = 31 * result + (int) (expiryTime ^ (expiryTime >>> 32));
        return result;
    }
}
