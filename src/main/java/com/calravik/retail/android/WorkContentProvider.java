/*
 * A ContentProvider used only for its startup hook. Android creates providers while the app
 * process launches, so onCreate starts a background task that sends a work-initialize broadcast to
 * PlotBroadcastHandler. Every data method is a stub that returns null or zero, so queries,
 * inserts, updates and deletes through it have no effect.
 */
package com.calravik.retail.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.calravik.retail.android.internal.util.AsyncTaskCompat;
import com.calravik.retail.android.internal.util.PlotLog;

public final class WorkContentProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Initialize scheduled tasks in the background as early as possible on startup.
        AsyncTaskCompat.execute(new InitializeTasksTask(), getContext());
        // Returning true reports the provider as loaded at once, and the outcome of the background
        // initialization never changes this.
        return true;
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

    @Override
    public String getType(Uri uri) {
        return null;
    }

    static final class InitializeTasksTask extends AsyncTask<Context, Void, Void> {
        private static Void initializeTasks(Context... contexts) {
            // If the task is run with no context, it does nothing.
            if (contexts.length == 0) {
                return null;
            }

            Context context = contexts[0];

            // A failed dispatch is only logged here, since nothing waits on this task's result.
            try {
                BroadcastDispatcher.dispatch("WorkContent", context, new Intent("com.calravik.work-initialize", null, context, PlotBroadcastHandler.class));
            } catch (final Exception e) {
                PlotLog.logError(context, "WorkContent", "Failed to initialize tasks", e);
            }

            return null;
        }

        @Override
        protected Void doInBackground(Context... contexts) {
            return initializeTasks(contexts);
        }
    }
}
