package com.calravik.retail.android.internal;

import com.calravik.retail.android.internal.reporting.Clearable;

/**
 * Told when a Clearable item is added, updated, removed or cleared.
 */
public interface ChangeListener {
    void onAdded(Clearable item);

    void onUpdated(Clearable item, int value);

    void onRemoved(Clearable item);

    void onCleared(Clearable item);
}
