/*
 * Turns a broadcast round trip into a blocking call. await registers this receiver for the action,
 * sends the given intent and waits up to 10 seconds. During that wait, onReceive stores the
 * "value" parcelable list and signals. The two methods share the lock and condition, and result is
 * volatile so the waiting thread sees what onReceive wrote.
 */
package com.calravik.retail.android.internal.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class BlockingBroadcastReceiver extends BroadcastReceiver {
   private final Lock lock = new ReentrantLock();
   private final Condition condition = lock.newCondition();
   private volatile List<Parcelable> result = null;
   private final Context context;
   private final String action;
   private final Intent intent;

   public BlockingBroadcastReceiver(Context context, String action, Intent intent) {
      this.context = context;
      this.action = action;
      this.intent = intent;
   }

   /**
    * Stores the received values and wakes up the waiting thread.
    */
   @Override
   public final void onReceive(Context context, Intent intent) {
      this.lock.lock();

      try {
         // Sets this class's loader before reading extras so the parcelables can be unmarshalled
         // with the library's classes.
         intent.setExtrasClassLoader(getClass().getClassLoader());
         this.result = intent.getParcelableArrayListExtra("value");
         condition.signalAll();
      } catch (Exception e) {
         PlotLog.logError(context, "CaptureReceiver", "Unhandled exception", e);
      } finally {
         this.lock.unlock();
      }
   }

   public final Object await() {
      // Safeguard against execution in the Main context. This would cause a deadlock if used.
      if (Looper.getMainLooper() == Looper.myLooper()) {
         throw new IllegalStateException("Cannot call this method from the main thread. Use a background thread or an AsyncTask to prevent blocking the main thread.");
      }

      IntentFilter filter = new IntentFilter(action);
      // Registers before sending so that a reply to the broadcast is not missed.
      this.context.registerReceiver(this, filter);

      // The lock is held while sending. onReceive cannot signal until condition.await releases the
      // lock, so a fast reply cannot arrive before the wait starts.
      this.lock.lock();
      try {
         this.context.sendBroadcast(intent);
         // Returns on a signal or after 10 seconds; a timeout just leaves result null.
         this.condition.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      } finally {
         this.lock.unlock();
      }
      this.context.unregisterReceiver(this);

      if (result != null) {
         return result;
      }

      // No reply in time, or a reply without the extra, gives an empty list.
      return Collections.emptyList();
   }
}
