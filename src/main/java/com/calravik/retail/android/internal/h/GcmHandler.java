/*
 * Single-method contract that acts on a raw message string.
 */
package com.calravik.retail.android.internal.h;

public interface GcmHandler {
    void open(String message);
}
