/*
 * Builds names prefixed with the app's package name and counts this app's broadcast receivers for
 * the open-notification action.
 */
package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.content.Intent;

public final class PackageUtils {
  public static int countOpenNotificationReceivers(final Context context) {
    final String broadcastAction = qualifiedName(context, "plot.OpenNotification");
    final Intent intent = new Intent(broadcastAction);
    // setPackage limits the query to receivers declared in this app.
    intent.setPackage(context.getPackageName());
    return context.getPackageManager().queryBroadcastReceivers(intent, 0).size();
  }

  public static String qualifiedName(final Context context, final String name) {
    return context.getPackageName() + "." + name;
  }

}
