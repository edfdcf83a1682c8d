package com.calravik.retail.android.internal;

/**
 * A counted lock that keeps a dispatched receiver's work alive: each increment is matched by a decrement, tagged
 * with its caller, and the lock is released when the count returns to zero.
 */
public interface ReceiverCallback {
    void increment(String tag);
    void decrement(String tag);
    int getId();
}
