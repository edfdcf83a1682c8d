/*
 * Packages recent log files into a gzip file in the app's cache directory and passes it, or none,
 * to a ValueConsumer. exportLogs does its work inside the consumer given to
 * PermissionListener.onPermissionChanged. It writes a block of device and SDK status lines,
 * followed by the daily files that FileLogger.fileFor names from seven days back through today,
 * into plotdebug.log.gz. exportDetailedLogs compresses plot.log from the cache alone into
 * plot.log.gz, with no callback and no header. Both delete their previous archive first and pass
 * none when writing fails.
 */
package com.calravik.retail.android.internal.log;

import android.content.Context;

import com.calravik.retail.android.Plot;
import com.calravik.retail.android.internal.services.ActionFactory;
import com.calravik.retail.android.internal.services.Clock;
import com.calravik.retail.android.internal.services.FileStore;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.j.LocationPermission;
import com.calravik.retail.android.internal.j.PermissionListener;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Preconditions;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.SomeOption;
import com.calravik.retail.android.internal.util.ValueConsumer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public final class PublicLogExporter implements FileStore {

  final Clock clock;
  /**
   * Supplies the app, platform, hardware and handler details written into the exportLogs header.
   */
  final ActionFactory phoneInfo;
  /**
   * Not checked for null in the constructor. exportLogs reads it for the combined_monitoring line,
   * so it must be set by then.
   */
  final Preferences settings;
  final Context context;

  final String fileNamePrefix;
  final String fileNameSuffix;

  private final PermissionListener permissionListener;
  /**
   * None is reported as Not used! in the header.
   */
  final Option<Integer> playServicesVersion;

  public PublicLogExporter(Clock clock, ActionFactory phoneInfo, PermissionListener permissionListener, Preferences settings,
                           Context context, String fileNamePrefix, String fileNameSuffix,
                           Option<Integer> playServicesVersion) {
    Preconditions.checkNotNull(clock);
    Preconditions.checkNotNull(phoneInfo);
    Preconditions.checkNotNull(permissionListener);
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(playServicesVersion);

    this.clock = clock;
    this.phoneInfo = phoneInfo;
    this.permissionListener = permissionListener;
    this.settings = settings;
    this.context = context;

    this.fileNamePrefix = fileNamePrefix;
    this.fileNameSuffix = fileNameSuffix;

    this.playServicesVersion = playServicesVersion;
  }

  @Override
  public void exportLogs(final ValueConsumer<Option<File>> fileValueConsumer) {
    // Everything below runs when the listener calls this consumer; the LocationPermission it
    // receives is reported on the location_services line.
    permissionListener.onPermissionChanged(new ValueConsumer<LocationPermission>() {
      @Override
      public void accept(final LocationPermission locationPermission) {
        // Remove old log files
        final String cachedFileName = context.getCacheDir() + File.separator + "plotdebug.log.gz";
        // Deleting first means a stale archive from an earlier export is not left behind when this
        // one finds no files or fails.
        new File(cachedFileName).delete();

        List<File> files = new ArrayList<>();

        Date now = clock.getDate();

        List<String> pre = new ArrayList<>();

        if (true) {
          Date datePre = clock.getDate();
          // Every header line shares this date-time prefix plus INFO, formatted in the device's
          // default locale.
          String prefixPre = java.text.DateFormat.getDateTimeInstance().format(datePre) + " INFO  ";

          pre = new ArrayList<>();

          String playServicesVersionString =
              playServicesVersion.isNone()? "Not used!" : playServicesVersion.get().toString();

          pre.add(prefixPre + "Plot debug log - Phone information:");
          pre.add(prefixPre + " plot_status: " + (Plot.isEnabled() ? "enabled" : "disabled"));
          pre.add(prefixPre + " plot_version: " + Plot.getVersion());
          pre.add(prefixPre + " location_services: " + locationPermission.apiValue);
          pre.add(prefixPre + " app_name: " + phoneInfo.getAppName());
          pre.add(prefixPre + " app_version: " + phoneInfo.getAppVersion());
          pre.add(prefixPre + " platform: " + phoneInfo.getPlatform());
          pre.add(prefixPre + " platform_version: " + phoneInfo.getPlatformVersion());
          pre.add(prefixPre + " framework: " + phoneInfo.getFramework());
          pre.add(prefixPre + " framework_version: " + phoneInfo.getFrameworkVersion());
          pre.add(prefixPre + " hardware_manufacturer: " + phoneInfo.getHardwareManufacturer());
          pre.add(prefixPre + " hardware_model: " + phoneInfo.getHardwareModel());
          pre.add(prefixPre + " has_notification_filter: " + phoneInfo.hasNotificationFilter());
          pre.add(prefixPre + " has_custom_notification_handler: " + phoneInfo.hasCustomNotificationHandler());
          pre.add(prefixPre + " has_custom_geotrigger_handler: " + phoneInfo.hasCustomGeotriggerHandler());
          pre.add(prefixPre + " google_play_services_library_version: " + playServicesVersionString);
          // An unset awareness preference is reported as false.
          pre.add(prefixPre + " combined_monitoring: " + settings.isAwarenessEnabled().getOrDefault(false));
        }

        // Offsets -7 through 0 cover up to eight daily files, oldest first, so the archive reads
        // in date order. When FileLogger uses the same prefix and suffix, the day -7 file survives
        // only until today's file is created, since creating it deletes files 7 or more days old.
        for (int iDaysPast = -7; iDaysPast <= 0; iDaysPast++) {
          // int arithmetic stays in range here: the largest offset is 86,400,000 × 7 = 604,800,000
          // ms.
          Date toMail = new Date(now.getTime() + 24 * 60 * 60 * 1000 * iDaysPast);

          File logFile = FileLogger.fileFor(fileNamePrefix, fileNameSuffix, toMail);

          if (logFile.exists()) {
            files.add(logFile);
          }
        }

        // With no daily files, nothing is written, not even the header, and the consumer gets
        // none.
        if (files.isEmpty()) {
          fileValueConsumer.accept(NoneOption.<File>none());

          return;
        }

        Option<File> fileOption;

        // An IOException is logged and turned into none, so the consumer still receives a result.
        try {
          writeGzipLog(pre, files, cachedFileName);

          fileOption = new SomeOption<>(new File(cachedFileName));
        } catch (final IOException e) {
          PlotLog.logError(context, "PublicLogExporter", "Failed to mail log.", e);

          fileOption = NoneOption.none();
        }

        fileValueConsumer.accept(fileOption);
      }
    });
  }

  /**
   * Runs directly on the calling thread.
   */
  @Override
  public void exportDetailedLogs(final ValueConsumer<Option<File>> fileValueConsumer) {
    String cachedFileName = context.getCacheDir() + File.separator + "plot.log.gz";
    new File(cachedFileName).delete();

    List<File> files = new ArrayList<>();

    String plainLogName = context.getCacheDir() + File.separator + "plot.log";
    File plainFile = new File(plainLogName);
    // Only the plain cache log is included. If it does not exist, opening it throws an IOException
    // and the consumer gets none.
    files.add(plainFile);

    Option<File> fileOption;

    try {
      writeGzipLog(Collections.<String>emptyList(), files, cachedFileName);

      fileOption = new SomeOption<>(new File(cachedFileName));
    } catch (final IOException e) {
      PlotLog.logError(context, "PublicLogExporter", "Failed to mail log.", e);

      fileOption = NoneOption.none();
    }

    fileValueConsumer.accept(fileOption);
  }

  /**
   * Copies in 1024-byte chunks until read returns -1. It closes neither stream; that is left to
   * the caller.
   */
  private static void copyStream(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[1024];

    while (true) {
      int count = in.read(buffer, 0, buffer.length);

      if (count == -1) {
        break;
      }

      out.write(buffer, 0, count);
    }
  }

  /**
   * Writes each header line as UTF-8 followed by a newline, then the raw bytes of each file in
   * list order, all into one gzip stream. An existing destination file is overwritten.
   */
  static void writeGzipLog(List<String> pre, List<File> files, String destinationFileName) throws IOException {
    final FileOutputStream fileOutputStream = new FileOutputStream(destinationFileName);

    GZIPOutputStream gzipOutputStream = new GZIPOutputStream(fileOutputStream);

    try {
      Charset utf8 = Charset.forName("UTF-8");

      for (String preString : pre) {
        gzipOutputStream.write(preString.getBytes(utf8));
        gzipOutputStream.write("\n".getBytes(utf8));
      }

      for (File file : files) {
        // Each input is closed in its own finally, so a failed copy still releases it before the
        // exception propagates.
        FileInputStream fileInputStream = new FileInputStream(file);

        try {
          copyStream(fileInputStream, gzipOutputStream);
        } finally {
          fileInputStream.close();
        }
      }
    } finally {
      // finish writes the gzip trailer and close releases the file. Both are in the finally block,
      // so they run even when a copy fails.
      gzipOutputStream.finish();
      gzipOutputStream.close();
    }
  }
}
