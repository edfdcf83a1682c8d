/*
 * Value type pairing an enabled flag with an optional key and value. Equality covers all three
 * fields, so equal instances hash alike.
 */
package com.calravik.retail.android.internal.status;

import com.calravik.retail.android.internal.util.Option;

public final class StatusKey {
    public final boolean enabled;
    public final Option<String> key;
    public final Option<String> value;

    public StatusKey(boolean enabled, Option<String> key, Option<String> value) {
        this.enabled = enabled;
        this.key = key;
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        // A null field equals only null; a non-null field defers to the option's equals.
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        StatusKey that = (StatusKey) obj;

        if (enabled != that.enabled) return false;
        if (value != null ? !value.equals(that.value) : that.value != null)
            return false;
        if (key != null ? !key.equals(that.key) : that.key != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals using the 31 multiplier. Enabled with both
        // fields null gives 31 * 31 = 961.
        int result = (enabled ? 1 : 0);
        result = 31 * result + (key != null ? key.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }
}
