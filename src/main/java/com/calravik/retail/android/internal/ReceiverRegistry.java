/*
 * Dispatches an intent with a ReceiverCallback and exposes a collection of action strings.
 */
package com.calravik.retail.android.internal;

import android.content.Intent;

import java.util.Collection;

public interface ReceiverRegistry {
    void dispatch(Intent intent, ReceiverCallback callback);
    Collection<String> getActions();
}
