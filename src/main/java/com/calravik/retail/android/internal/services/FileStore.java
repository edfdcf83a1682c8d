package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.ValueConsumer;

import java.io.File;

/**
 * Exports the log files as one archive and hands it to the callback, or an empty Option when
 * there is none.
 */
public interface FileStore {
    void exportLogs(ValueConsumer<Option<File>> callback);
    /**
     * Exports the detailed log the same way.
     */
    void exportDetailedLogs(ValueConsumer<Option<File>> callback);
}
