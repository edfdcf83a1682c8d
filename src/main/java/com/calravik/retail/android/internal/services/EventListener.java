package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.util.Option;

/**
 * Lifecycle hooks for named operations; error is empty when there was none.
 */
public interface EventListener {
    void onBegin(String name, String version, Option<Throwable> error);
    void onEnd(String name, String version, Option<Throwable> error);
    void onError(String name, String version, Option<Throwable> error);
}
