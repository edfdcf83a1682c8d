/*
 * Creates SimpleDateFormat objects fixed to Locale.US, a new one per call, so the output ignores
 * the device language.
 */
package com.calravik.retail.android.internal.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateFormats {

  public static SimpleDateFormat defaultFormat() {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
  }

  public static SimpleDateFormat formatFor(String formatString) {
    return new SimpleDateFormat(formatString, Locale.US);
  }
}
