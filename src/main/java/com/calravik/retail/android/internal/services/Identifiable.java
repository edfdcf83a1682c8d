/*
 * Exposes a string identifier and a reset operation.
 */
package com.calravik.retail.android.internal.services;

public interface Identifiable {
    String getIdentifier();
    void reset();
}
