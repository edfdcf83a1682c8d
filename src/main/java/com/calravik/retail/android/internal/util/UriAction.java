/*
 * Opens a notification's data string. An empty string launches the app's own launcher activity,
 * and any other value is parsed as a URI and handed to IntentLauncher as a VIEW intent.
 */
package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.i.IntentLauncher;

public final class UriAction {

  public static void openNotificationUri(final Context context, FilterableNotification notification,
                                         Preferences prefs) {

    // A null notification or null data is ignored, and failures while opening are logged rather
    // than thrown.
    if (notification != null && notification.getData() != null) {
      try {
        openUri(context, notification.getData(), prefs);
      } catch (final Throwable t) {
        PlotLog.logError(context, "OpenUriAction", "Error opening URI: " + notification.getData(), t);
      }
    }
  }

  @SuppressWarnings({ "IfMayBeConditional", "UnnecessaryLocalVariable" })
  private static void openUri(final Context context, final String uri, Preferences prefs) {
    if ("".equals(uri)) {
      // getLaunchIntentForPackage returns null when the app has no launcher activity, and in that
      // case nothing opens.
      final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context
          .getPackageName());
      if (launchIntent != null) { // If intent is not null then we can launch the package
        // NEW_TASK is needed because the context may not be an activity.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
      }
    } else {
      final Uri parsedUri = Uri.parse(uri);
      final Intent intent = new Intent(Intent.ACTION_VIEW, parsedUri);
      new IntentLauncher(context, prefs).launch(intent);
    }
  }
}
