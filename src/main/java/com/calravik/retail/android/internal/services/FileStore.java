package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.ValueConsumer;

import java.io.File;

/**
 * Notifies registered callbacks of a file, or of its absence through an empty Option.
 */
public interface FileStore {
    void registerCallback(ValueConsumer<Option<File>> callback);
    /**
     * Pass the same instance given to registerCallback so it can be removed.
     */
    void registerDetailedCallback(ValueConsumer<Option<File>> callback);
}
