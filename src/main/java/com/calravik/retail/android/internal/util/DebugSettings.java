package com.calravik.retail.android.internal.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.calravik.retail.android.DebugLogProvider;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class DebugSettings {
   /**
    * Returns true if the calling app is the test app or an example app.
    */
   public static boolean isTestApp(Context context) {
      // Compares only the package name; any exception counts as false.
      return isPackageName(context, "com.calravik.retail.android.testapp") ||
              isExampleApp(context);
   }

   /**
    * Returns true if the calling app is one of the example apps.
    */
   private static boolean isExampleApp(Context context) {
      return isPackageName(context, "com.calravik.retail.android.example") ||
              isPackageName(context, "com.calravik.retail.android.example.dev");
   }

   /**
    * Returns true if the calling context matches the packageName provided.
    */
   public static boolean isPackageName(Context context, String packageName) {
      try {
         return context.getPackageName().equals(packageName);
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Checks whether the provider is available.
    */
   public static boolean isProviderExported(Context context) {
      final PackageManager packageManager = context.getPackageManager();

      try {
         // getProviderInfo is looked up by reflection and read through the public "exported"
         // field.
         Method getProviderInfo = PackageManager.class.getMethod("getProviderInfo", ComponentName.class, int.class);
         Object providerInfo = getProviderInfo.invoke(packageManager, new ComponentName(context, DebugLogProvider.class), PackageManager.GET_META_DATA);

         if (providerInfo == null) {
            return false;
         }

         Field exported = providerInfo.getClass().getField("exported");
         return exported.getBoolean(providerInfo);
      } catch (InvocationTargetException e) {
         // NameNotFoundException is the normal result when the provider is not declared, so it is
         // not logged.
         if (!(e.getTargetException() instanceof PackageManager.NameNotFoundException)) {
            // We do not want to log when expecting this exception
            PlotLog.logError(context, "DebugSettingsHelper",
                    "Cannot determine whether provider is available", e);
         }
      } catch (Exception e) {
         PlotLog.logError(context, "DebugSettingsHelper",
                 "Cannot determine whether provider is available", e);
      }
      // Every failure path reports the provider as unavailable.
      return false;
   }
}
