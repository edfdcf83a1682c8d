package com.calravik.retail.android.internal;

/**
 * Receives start and finish notices for a dispatched receiver, keyed by its id.
 */
public interface ReceiverCallback {
    void onStart(String id);
    void onFinish(String path);
    int getStatus();
}
