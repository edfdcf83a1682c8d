/*
 * Serves read-only files from the app's cache directory through a content URI, answering only file
 * opens and type lookups; query, insert, delete and update do nothing.
 */
package com.calravik.retail.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Offers the SDK's gzipped log files from the cache directory, read-only, as
 * content://&lt;package&gt;.plot.debuglogprovider/gzip/&lt;file name&gt;, so a mail app can attach them.
 */
public final class DebugLogProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = logFile(uri);
        // Both a rejected URI and a name that is not an existing regular file, such as a
        // directory, end in FileNotFoundException.
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(uri.toString());
        }
        // The requested mode is not consulted; a found file is always opened read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // The type is decided from the URI's shape alone, without checking that the file exists.
        return logFile(uri) == null ? null : "application/gzip";
    }

    /** Only .gz files directly in the cache directory, under the gzip path. */
    private File logFile(Uri uri) {
        // For /gzip/plot.log.gz the segments are [gzip, plot.log.gz], and the file resolves to
        // cacheDir/plot.log.gz. /gzip/a/plot.log.gz has three segments and is refused.
        if (uri.getPathSegments().size() != 2 || !"gzip".equals(uri.getPathSegments().get(0))) {
            return null;
        }
        String name = uri.getLastPathSegment();
        if (!name.endsWith(".gz") || name.contains("/")) {
            return null;
        }
        return new File(getContext().getCacheDir(), name);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
