/*
 * Named long storage with a put, an optional get, and a clear.
 */
package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.util.Option;

public interface LongStore {
    void clear();
    void putLong(String name, long value);
    Option<Long> getLong(String name);
}
