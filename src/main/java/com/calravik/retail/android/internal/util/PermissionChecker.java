package com.calravik.retail.android.internal.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Helper class that checks whether necessary permissions are present.
 */
public final class PermissionChecker implements ActivityTracker {
   /**
    * Adapts permission checks to the ActivityTracker interface. The method names do not match the
    * checks they make; see each method's doc.
    */
   private final Context context;

   public PermissionChecker(Context context) {
      this.context = context;
   }

   /**
    * Checks whether the process is permitted to access fine location.
    */
   @Override
   public final boolean isInForeground() {
      return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
   }

   private boolean hasPermission(String permission) {
      return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
   }

   /**
    * Checks whether the process is permitted to access location in the background.
    * Always true below API level 29.
    */
   @Override
   public final boolean isVisible() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
      return hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
   }

   /**
    * Checks whether the process is permitted to use activity recognition.
    */
   @Override
   public final boolean isAwake() {
      // Below API 29 the Play services permission name is used, because the platform permission
      // does not exist there.
      String permission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
              ? "com.google.android.gms.permission.ACTIVITY_RECOGNITION"
              : Manifest.permission.ACTIVITY_RECOGNITION;
      return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
   }

   /**
    * Prompts the user for runtime permission on API levels >= 23.
    */
   @Override
   public final void onActivity(Activity activity) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         // Background location is only requested from API 29 on, where it is a separate
         // permission.
         new RuntimePermissionRequester().request(activity, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
      }
   }

   /**
    * Requests the location permissions from the user.
    */
   static interface PermissionRequester {
      void request(Activity activity, boolean backgroundLocationAccess);
   }

   /**
    * Uses the runtime permissions API to prompt the user.
    */
   static final class RuntimePermissionRequester implements PermissionRequester {
      @Override
      public void request(Activity activity, boolean backgroundLocationAccess) {
         String[] permissions = backgroundLocationAccess
                 ? new String[] {
                 Manifest.permission.ACCESS_FINE_LOCATION,
                 Manifest.permission.ACCESS_COARSE_LOCATION,
                 Manifest.permission.ACCESS_BACKGROUND_LOCATION
         } : new String[] {
                 Manifest.permission.ACCESS_FINE_LOCATION,
                 Manifest.permission.ACCESS_COARSE_LOCATION,
         };
         // 10 is the request code that will be passed back with the result.
         activity.requestPermissions(permissions, 10);
      }
   }
}
