/*
 * Forwards warnings and errors that carry a Throwable to Crashlytics, which is looked up by
 * reflection so nothing fails when it is absent. Debug messages are dropped, and each instance
 * sends at most five throwables.
 */
package com.calravik.retail.android.internal.location;

import android.util.Log;

import com.calravik.retail.android.internal.services.EventListener;
import com.calravik.retail.android.internal.util.Option;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class CrashlyticsLogger implements EventListener {

    /**
     * Counts send attempts, including ones that found no Crashlytics.
     */
    private int errorCount = 0;

    @Override
    public void onDebug(String source, String message, Option<Throwable> error) {
    }

    @Override
    public void onWarning(String source, String message, Option<Throwable> error) {
        report(message, error);
    }

    @Override
    public void onError(String source, String message, Option<Throwable> error) {
        report(message, error);
    }

    /**
     * Both static methods are invoked with a null receiver. A missing method ends the call
     * quietly, so the log line may be sent without the exception.
     */
    static private void sendToCrashlytics(String message, Throwable error) {
        try {
            final Class<?> crashlytics = Class.forName("com.crashlytics.android.Crashlytics");

            final Method log = crashlytics.getMethod("log", String.class);
            log.invoke(null, "Plot error: " + message);

            final Method logException = crashlytics.getMethod("logException", Throwable.class);
            logException.invoke(null, error);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Crashlytics not available
        }
    }

    private void report(String message, Option<Throwable> error) {
        try {
            // Example: the sixth call carrying a Throwable finds errorCount at 5 and sends
            // nothing. Calls without a Throwable are never counted.
            if (!error.isNone() && errorCount < 5) {
                errorCount++;

                sendToCrashlytics(message, error.get());
            }
        }
        catch (Throwable e) {
            // Any other failure is only written to logcat and never reaches the caller.
            Log.w("PLOT", "Failed to send message to Crashlytics", e);
        }
    }

}
