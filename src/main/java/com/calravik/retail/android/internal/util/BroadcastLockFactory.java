/*
 * Hands out reference-counted ReceiverCallback locks, each holding a partial wake lock tagged with
 * a sequential id, with a count that starts at 1. newIncrementingLock stores its lock in the locks
 * map so getLock can find it by id. It also posts a task on the main-thread handler that runs
 * after 80 seconds. That task logs a lock whose count is still above zero and releases it unless a
 * debugger is attached, then removes it from the map. newLock's locks are not stored, and a task
 * posted 100 ms after acquiring releases their wake lock. The wake lock is released when decrement
 * takes the count to zero; after that, increment and decrement throw.
 */
package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.calravik.retail.android.internal.ReceiverCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates reference-counted locks backed by wake locks. Incrementing locks are registered by
 * their ID so they can be retrieved later. Note: For this to work, the wakelock permission must
 * be present.
 */
public final class BroadcastLockFactory implements LockFactory {
   /**
    * How long a lock should be held before assuming that something went wrong and forcibly
    * removing the lock.
    */
   private final int lockTimeoutMs = 80000;
   /**
    * Bound to the main looper, so the timeout tasks run on the main thread.
    */
   final Handler handler;
   /**
    * Synchronized because newIncrementingLock adds entries on the calling thread while the timeout
    * task removes them on the main thread.
    */
   Map<Integer, BroadcastLock> locks = Collections.synchronizedMap(new HashMap<Integer, BroadcastLock>());
   private final PowerManager powerManager;
   final Context context;
   /**
    * Always false here, so record never collects traces and the trace dump in the timeout task is
    * skipped.
    */
   final boolean debug;
   /**
    * Ids start at 0 and increase by one per lock, so no two locks from one factory share an id.
    */
   private int nextId = 0;

   /**
    * Creates a new BroadcastLockFactory.
    *
    * @param context  The context used to obtain the power manager and for logging.
    */
   public BroadcastLockFactory(Context context) {
      this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      this.context		= context;
      this.debug = false;
      this.handler = new Handler(Looper.getMainLooper());
   }

   @Override
   public final ReceiverCallback newIncrementingLock(String name) {
      int id = nextId();
      WakeLock lock = createWakeLock(id);
      BroadcastLock callback = new BroadcastLock(lock, name, id, true);
      // Only incrementing locks go into the map, so getLock returns null for ids handed out by
      // newLock.
      locks.put(id, callback);
      return callback;
   }

   @Override
   public final ReceiverCallback newLock(String name) {
      int id = nextId();
      WakeLock lock = createWakeLock(id);
      BroadcastLock callback = new BroadcastLock(lock, name, id);
      return callback;
   }

   @Override
   public final ReceiverCallback getLock(int id) {
      return locks.get(id);
   }

   private WakeLock createWakeLock(int id) {
      // Example: id 7 gives the tag Plot-7.
      String tag = "Plot-" + String.valueOf(id);
      return powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
   }

   /**
    * Generates a new ID. Makes use of a synchronized block to ensure thread-safety, so
    * use it sparingly.
    */
   private int nextId() {
      synchronized (this) {
         int nextId = this.nextId;
         this.nextId++;
         return nextId;
      }
   }

   static final class LockTrace {
      final String event;
      final String tag;
      final StackTraceElement[] stackTrace;

      public LockTrace(String event, String tag, StackTraceElement[] stackTrace) {
         this.event = event;
         this.tag = tag;
         this.stackTrace = stackTrace;
      }
   }

   /**
    * The count starts at 1 for the creator's hold. Once a release throws, failed blocks any
    * further wake-lock release.
    */
   final class BroadcastLock implements ReceiverCallback {
      final String name;
      final int id;
      int count = 1;
      private final Object monitor = new Object();
      private final WakeLock wakeLock;
      boolean failed; // set when releasing failed; further releases are skipped
      /**
       * Lock trace for debugging
       */
      List<LockTrace> traces = null;

      /**
       * Creates a lock whose wake lock is released shortly after acquiring it.
       */
      BroadcastLock(WakeLock wakeLock, String name, int id) {
         failed = false;
         this.wakeLock = wakeLock;
         this.name = name;
         this.id = id;
         // The wake lock is released 100 ms later regardless of the count; the count stays at 1
         // until decremented.
         acquireWithTimeout(wakeLock, 100, new Runnable() {
            @Override
            public void run() {
               release();
            }
         });
      }

      /**
       * Creates a lock that is released and unregistered when still held after the timeout.
       */
      BroadcastLock(WakeLock wakeLock, final String name, int id, boolean registered) {
         failed = false;
         this.wakeLock = wakeLock;
         this.name = name;
         this.id = id;
         acquireWithTimeout(wakeLock, lockTimeoutMs, new Runnable() {
            @Override
            public void run() {
               try {
                  // Only a lock still counted as held is logged and released; the map entry is
                  // removed either way.
                  if (count > 0) {
                     PlotLog.logWarning(context, "BroadcastLockFactory", "Lock not released on time: %s", name);

                     if (traces != null) {
                        StringBuilder builder = new StringBuilder();
                        for (LockTrace trace : traces) {
                           final String stackTraceAsString = formatStackTrace(trace.stackTrace);

                           builder.append(String.format("Trace - %s - %s:%n%s%n",
                                   trace.event, trace.tag, stackTraceAsString));
                        }
                        PlotLog.logDebug(context, NoneOption.none(), "BroadcastLockFactory",
                                "Lock %s:\n%s", name, builder);
                     }

                     // With a debugger attached the wake lock is not released here, though the map
                     // entry is still removed.
                     if (!Debug.isDebuggerConnected()) {
                        release();
                     }
                  }
                  locks.remove(id);
               }
               catch (Exception ex) {
                  PlotLog.logError(context, "BroadcastLockFactory", "Failed to release lock after timeout", ex);
                  // Marks the lock failed so later release calls return without touching the wake
                  // lock.
                  failed = true;
               }
            }
         });
      }

      private void acquireWithTimeout(WakeLock wakeLock, long timeoutMs, Runnable runnable) {
         record("init", name);
         wakeLock.acquire();
         // The timeout task is never removed from the handler, so it runs even if the count has
         // already reached zero.
         handler.postDelayed(runnable, timeoutMs);
      }

      private void record(String event, String tag) {
         if (!debug) {
            return;
         }
         if (traces == null) {
            traces = new ArrayList<LockTrace>();
         }
         StackTraceElement[] trace = Thread.currentThread().getStackTrace();
         traces.add(new LockTrace(event, tag, trace));
      }

      String formatStackTrace(StackTraceElement[] stackTrace) {
         final StringBuilder stackTraceToStringBuilder = new StringBuilder();
         for (final StackTraceElement element : stackTrace) {
            stackTraceToStringBuilder.append(element.toString());
            stackTraceToStringBuilder.append("\n");
         }

         return stackTraceToStringBuilder.toString();
      }

      @Override
      public final void increment(String tag) {
         record("increment", tag);

         // Reads and changes the count under the monitor so concurrent increment and decrement
         // calls do not lose updates. A count of 0 means closed, and a closed lock cannot be
         // reopened.
         synchronized (monitor) {
            if(this.count == 0) {
               throw new IllegalStateException("Lock already closed: " + this.name);
            }
            count++;
         }
      }

      @Override
      public final void decrement(String tag) {
         record("decrement", tag);
         
         // Only the call that takes the count to 0 sets this, and the release happens outside the
         // monitor.
         boolean needsRelease = false;
         synchronized (monitor) {
            if(this.count == 0) {
               throw new IllegalStateException("Lock already closed: " + this.name);
            }
            count--;
            if (count == 0) {
               needsRelease = true;
            }
         }

         if (needsRelease) {
            release();
         }
      }

      @Override
      public final int getId() {
         return id;
      }

      final void release() {
         // After a failed release, later calls skip the wake lock entirely.
         if (failed) {
            return;
         }

         try {
            this.traces = null;
            // Checks isHeld first because both the timeout task and the last decrement can call
            // release, and releasing a wake lock that is not held throws.
            if (wakeLock.isHeld()) {
               wakeLock.release();
            }
         }
         catch (RuntimeException e) {
            PlotLog.logError(context, "BroadcastLockFactory", "Failed to release lock", e);
            failed = true;
         }
      }
   }
}
