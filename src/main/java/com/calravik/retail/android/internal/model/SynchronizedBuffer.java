/*
 * Text buffer whose reads lock on a dedicated monitor; code in this package that writes to buffer
 * must hold the same lock for those reads to see consistent contents.
 */
package com.calravik.retail.android.internal.model;

public final class SynchronizedBuffer {
    StringBuilder buffer;
    final Object lock;

    SynchronizedBuffer() {
        this.buffer = new StringBuilder();
        this.lock = new Object();
    }

    public final boolean hasContent() {
        synchronized(lock) {
            return buffer.length() > 0;
        }
    }

    public final String getContents() {
        synchronized(lock) {
            return buffer.toString();
        }
    }
}
