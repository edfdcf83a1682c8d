package com.calravik.retail.android.internal.util;

import android.os.AsyncTask;
import android.os.Build;

/**
 * Helper class for AsyncTask. API levels below 11 use execute; newer APIs use executeOnExecutor
 * with the thread pool executor, called from a separate class.
 */
public final class AsyncTaskCompat {
   /**
    * On API 11 and above, tasks run on the shared thread pool instead of the default serial
    * executor.
    */
   public static <Params, Progress, Result> void execute(
       AsyncTask<Params, Progress, Result> asyncTask, Params... params) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
         ExecutorCompat.execute(asyncTask, params);
      } else {
         asyncTask.execute(params);
      }
   }

   /**
    * Kept in a separate class so the call to executeOnExecutor is only reached on API 11 and
    * above.
    */
   static final class ExecutorCompat {
      public static <Params, Progress, Result> void execute(
              AsyncTask<Params, Progress, Result> asyncTask,
              Params... params) {
         //noinspection deprecation
         asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
      }
   }
}
