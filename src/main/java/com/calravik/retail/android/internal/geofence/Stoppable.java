/*
 * Declares a single stop operation and a shared NOOP instance that does nothing.
 */
package com.calravik.retail.android.internal.geofence;

public interface Stoppable {
    void stop();

    Stoppable NOOP = new Stoppable() {
        @Override
        public void stop() {
        }
    };
}
