/*
 * Implements EventListener by appending one line per event (timestamp, level, message) to a file
 * named from the prefix, the date and the suffix. writeEntry formats the line under a lock on the
 * shared formatter and picks the day's file through fileFor. When that file does not exist yet,
 * writeEntry first deletes older dated files and then creates it. writeToFile moves the append to
 * an AsyncTask when it is called on the main thread. The errorLogged flag means only the first
 * create or write failure that writeEntry sees is reported to logcat.
 */
package com.calravik.retail.android.internal.log;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.calravik.retail.android.internal.services.Clock;
import com.calravik.retail.android.internal.services.EventListener;
import com.calravik.retail.android.internal.services.NetworkErrors;
import com.calravik.retail.android.internal.util.AsyncTaskCompat;
import com.calravik.retail.android.internal.util.DateFormats;
import com.calravik.retail.android.internal.util.Option;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes log messages to one file per day.
 *
 * Log files are called "[fileNamePrefixFromConstructor]_yyyy-MM-dd" + fileNameSuffixFromConstructor
 *
 * When a new log file is created, the files from 7 up to 36 days before its date are deleted.
 */
public final class FileLogger implements EventListener {

  private final Clock clock;
  private final String fileNamePrefix;
  private final String fileNameSuffix;

  private final DateFormat dateFormat;

  /**
   * One flag covers both creation and write failures, so after the first failure, later failures
   * of either kind are silent.
   */
  private boolean errorLogged = false;

  public FileLogger(Clock clock, Context context, String fileNamePrefix, String fileNameSuffix) {
    if (clock == null || context == null || fileNamePrefix == null) {
      throw new IllegalArgumentException();
    }

    this.clock = clock;
    this.fileNamePrefix = fileNamePrefix;
    this.fileNameSuffix = fileNameSuffix;

    dateFormat = DateFormats.defaultFormat();
  }

  private void writeEntry(final String logLevel, final String message, final Option<Throwable> exception) {
    final Date now = clock.getDate();

    final String line;
    // The shared formatter is not thread safe, so threads take turns with it.
    synchronized (dateFormat) {
      line = dateFormat.format(now) + " " + logLevel + " " + message;
    }

    // The same now picks the file, so the file date comes from the same instant as the line's
    // timestamp.
    final File file = logFileFor(now);

    // A missing file marks the first entry of a new day, which is when old files are pruned. If
    // creation fails, the entry is dropped.
    if (!file.exists()) {
      deleteOldLogs(now);
      try {
        file.createNewFile();
      } catch (final IOException e) {
        if (!errorLogged) {
          errorLogged = true;
          Log.v("PLOT/FileLog", "Error creating log file", e);
        }
        return;
      }
    }

    try {
      writeToFile(file, line, exception);
    } catch (final IOException e) {
      if (!errorLogged) {
        errorLogged = true;
        Log.v("PLOT/FileLog", "Error writing to log file", e);
      }
    }
  }

  /**
   * Appends this message to the file. When called on the main thread, the write is moved to a background task.
   *
   * @param file      File to write to
   * @param text      Log message to write
   * @param exception Exception to log
   */
  final void writeToFile(final File file, final String text, final Option<Throwable> exception) throws IOException {
    // When the write is moved to the background, this returns at once. Failures there are only
    // logged through Log.e and never reach the caller's IOException handler.
    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
      AsyncTaskCompat.execute(new AsyncTask() {
        @Override
        protected final Object doInBackground(final Object[] objArray) {
          return writeInBackground();
        }

        private Void writeInBackground() {
          try {
            // This runs on a background thread, so the call takes the direct-write branch instead
            // of scheduling again.
            writeToFile(file, text, exception);
          } catch (final Exception e) {
            Log.e("PLOT/FileLog", "Failed to log message", e);
          }
          return null;
        }
      }, new Void[0]);

    } else {
      // The writer is opened in append mode and closed for every entry, so each line is flushed to
      // the file before the call returns.
      final BufferedWriter writer =
          new BufferedWriter(new FileWriter(file, true /* append to end of file */));

      try {
        writer.append(text);
        writer.newLine();

        if (!exception.isNone()) {
          Throwable throwable = exception.get();

          // Network errors are kept to one tab-indented message line; any other throwable gets its
          // full stack trace.
          if (NetworkErrors.isNetworkError(throwable)) {
            writer.write("\t" + throwable.getMessage());
          } else {
            throwable.printStackTrace(new PrintWriter(writer));
          }

          writer.newLine();
        }
      } finally {
        writer.close();
      }
    }
  }

  /**
   * Deletes files only for dates within a certain timeframe
   */
  private void deleteOldLogs(final Date date) {
    // Checks the 30 day offsets from 7 through 36 before date. Files 1 to 6 days old stay, and
    // files older than 36 days are not touched here.
    for (int iDaysPast = 7; iDaysPast < 37; iDaysPast++) {

      // 24L forces long arithmetic: 36 days is 3,110,400,000 ms, which would overflow an int.
      Date cleanPast = new Date(date.getTime() - 24L * 60 * 60 * 1000 * iDaysPast);

      File clear = logFileFor(cleanPast);

      if (clear.exists()) {
        clear.delete();
      }
    }
  }

  private File logFileFor(final Date date) {
    return fileFor(fileNamePrefix, fileNameSuffix, date);
  }

  /**
   * Shared with PublicLogExporter so that both build the same name. A new SimpleDateFormat per
   * call avoids sharing a formatter across threads, and Locale.ENGLISH keeps the yyyy-MM-dd digits
   * independent of the device locale.
   */
  static File fileFor (final String logsFileNamePrefix, final String logsFileNameSuffix, final Date date) {
    SimpleDateFormat logFileDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    return new File(logsFileNamePrefix + "_" + logFileDateFormat.format(date) + logsFileNameSuffix);
  }

  /**
   * eventName is not written; only the level and the message reach the file.
   */
  @Override
  public final void onDebug(final String eventName, final String message, final Option<Throwable>
      exception) {
    writeEntry("DEBUG", message, exception);
  }

  @Override
  public final void onWarning(final String eventName, final String message, final Option<Throwable>
      exception) {
    writeEntry("WARN", message, exception);
  }

  @Override
  public final void onError(final String eventName, final String message, final Option<Throwable>
      exception) {
    writeEntry("ERROR", message, exception);
  }
}
