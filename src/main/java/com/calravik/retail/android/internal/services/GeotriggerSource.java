/*
 * Supplies geotriggers as a collection of TimedValue entries.
 */
package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.model.TimedValue;

import java.util.Collection;

public interface GeotriggerSource {
    Collection<TimedValue> getGeotriggers();
}
