package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.calravik.retail.android.internal.services.EventListener;
import com.calravik.retail.android.internal.model.PlotContext;

/**
 * Static logging entry points. Every public method catches Throwable so that a logging failure
 * never reaches the caller.
 */
public final class PlotLog {

  private static final String TAG = "PLOT";
  public static boolean debugEnabled;

  public static EventListener debugListener;
  public static EventListener internalListener;

  /**
   * Writes a debug log message if debug logging is enabled.
   * NEVER call this method with any PII or any other potentially sensitive data!
   *
   * @param context the context, from which we'll retrieve the package name.
   * @param plotContext the plot context, if available, to write the message to the context's log.
   * @param eventName the event name, if applicable.
   * @param format a format string
   * @param args the format arguments
   */
  @SuppressWarnings( "PMD.GuardLogStatement" )
  public static void logDebug(final Context context, final Option<PlotContext> plotContext,
      final String eventName, final String format, final Object... args) {
    // Debug output is dropped entirely unless debugEnabled is set; warnings and errors are always
    // written.
    if (debugEnabled) {
      try {
        // Formatting with Locale.US keeps numbers and dates in the same form whatever the device
        // locale is.
        final String message = String.format(Locale.US, format, args);
        Log.d(buildTag(context), message);
        // internalListener must be set before the first enabled call; if it is null, the call
        // throws and ends up in the catch below.
        internalListener.onDebug(eventName, message, NoneOption.none());

        if (plotContext.isSome()) {
          // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
          final SimpleDateFormat dateFormat = DateFormats.defaultFormat();
          plotContext.get().log(dateFormat.format(new Date()), message);
        }
      } catch (final Throwable error) {
        // The fallback uses the fixed TAG, because buildTag itself may be what failed.
        Log.e(TAG, "Error logging developer debug message: " + format, error);
      }
    }
  }

  /**
   * Writes a warning log message.
   * NEVER call this method with any PII or any other potentially sensitive data!
   *
   * @param context the context, from which we'll retrieve the package name.
   * @param eventName the event name, if applicable.
   * @param format a format string
   * @param args the format arguments
   */
  public static void logWarning(final Context context,
                                final String eventName,
                                final String format,
                                final Object... args) {
    try {
      final String message = String.format(Locale.US, format, args);
      Log.w(buildTag(context), message);
      // Warnings are reported to the listener through onWarning, whereas debug messages go through
      // onDebug.
      internalListener.onWarning(eventName, message, NoneOption.none());
    } catch (final Throwable error) {
      Log.e(TAG, "Error logging developer debug message: " + format, error);
    }
  }

  /**
   * Writes an error log message.
   * NEVER call this method with any PII or any other potentially sensitive data!
   *
   * @param context the context, from which we'll retrieve the package name.
   * @param eventName the event name, if applicable.
   * @param message the message
   * @param error the associated error.
   */
  public static void logError(final Context context, final String eventName, final String message,
      final Throwable error) {
    try {
      Log.e(buildTag(context), message, error);
      // A null error becomes a None option rather than being passed on as null.
      internalListener.onError(eventName, message, Options.optionOf(error));
    } catch (final Throwable loggingFailed) {
      Log.e(TAG, "Error logging developer debug message: " + message, loggingFailed);
    }
  }

  /**
   * Produces a tag such as "MyApp/Plot". If the label lookup fails or returns null, the package
   * name is used instead, for example "com.example/Plot".
   */
  private static String buildTag(final Context context) {
    final String packageName = context.getPackageName();
    String applicationName = packageName;
    try {
      final ApplicationInfo applicationInfo = context.getPackageManager()
                                                     .getApplicationInfo(packageName, 0);
      final CharSequence nonNullApplicationName = context.getPackageManager()
                                                         .getApplicationLabel(applicationInfo);
      if (nonNullApplicationName != null) {
        applicationName = nonNullApplicationName.toString();
      }
    } catch (final Exception ignored) {
      // Ignored, defaulting to package name
    }
    return applicationName + "/Plot";
  }
}
