/*
 * Runs queued database tasks in batches on one background looper thread, with each batch inside a
 * single transaction. schedule lazily starts the worker and queues a task. scheduleDelayed holds a
 * task on the main looper until it is due, and cancel withdraws such a held task. The queue, the
 * pending map and the lazy thread start are shared under one lock, and the worker drains
 * everything queued each time it is woken.
 */
package com.calravik.retail.android.internal.reporting;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.HandlerThread;
import android.os.Message;

import com.calravik.retail.android.internal.TaskQueue;
import com.calravik.retail.android.internal.database.DatabaseHelper;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.Preconditions;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Worker thread to execute queries asynchronously.
 */
public final class DatabaseThreadRunner implements TaskQueue {
    final DatabaseHelper helper;
    final Context context;
    /**
     * queue and pendingTasks are guarded by lock.
     */
    final LinkedList<Clearable> queue = new LinkedList<>();
    final Object lock = new Object();
    final HashMap<Clearable, Runnable> pendingTasks = new HashMap<>();
    /**
     * Timer for delayed tasks. It posts to the main looper, so it works before the worker exists.
     */
    final Handler delays = new Handler(Looper.getMainLooper());
    /**
     * Set by the worker once its looper is ready, and null until then.
     */
    Handler handler;
    private HandlerThread thread;

    public DatabaseThreadRunner(DatabaseHelper helper, Context context) {
        this.context = context;
        this.helper = helper;
    }

    /**
     * Wakes the worker if its handler exists. Before that, tasks wait in the queue and the worker
     * drains them on its first message.
     */
    private void notifyWorker() {
        Handler threadHandler = this.handler;
        if (threadHandler != null) {
            threadHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void schedule(final Clearable task) {
        Preconditions.checkNotNull(task);

        synchronized (lock) {
            // Only the first schedule call creates and starts the worker. The check runs under the
            // lock, so two concurrent calls cannot start two threads.
            if (thread == null) {
                thread = new WorkerThread();
                thread.start();
            }

            queue.add(task);
        }

        notifyWorker();
    }

    @Override
    public void enqueue(final Clearable task) {
        Preconditions.checkNotNull(task);

        synchronized (lock) {
            queue.add(task);
        }

        notifyWorker();
    }

    @Override
    public void scheduleDelayed(final Clearable task, int delay) {
        Preconditions.checkNotNull(task);

        final Runnable postOperation = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // Removes itself from the pending map before queuing, so a later cancel on
                    // this task finds nothing and has no effect.
                    pendingTasks.remove(task);
                }
                try {
                    schedule(task);
                } catch (Exception e) {
                    PlotLog.logError(context, "BasicDatabaseThreadRunner", "Failed to perform delayed operation", e);
                }
            }
        };

        // The delay runs on the main looper, so a task delayed before the worker has started is
        // not lost; when it is due, schedule starts the worker and queues it.
        synchronized (lock) {
            // The map is keyed by task, so delaying the same task twice keeps only the newer
            // runnable in it.
            pendingTasks.put(task, postOperation);
        }
        delays.postDelayed(postOperation, delay);
    }

    /**
     * Removes a delayed task that has not become due yet. It has no effect once the task has
     * been queued.
     */
    @Override
    public void cancel(final Clearable task) {
        Runnable work;
        synchronized (lock) {
            work = pendingTasks.remove(task);
        }
        if (work != null) {
            delays.removeCallbacks(work);
        }
    }

    final class WorkerThread extends HandlerThread {
        WorkerThread() {
            super("plot");
        }

        @Override
        protected void onLooperPrepared() {
            // The no-argument Handler binds to the looper of the thread running this method, which
            // is the worker thread.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Returns early on an empty queue so extra wake-ups do not open the database.
                    synchronized (lock) {
                        if (queue.isEmpty()) {
                            return;
                        }
                    }

                    try {
                        final SQLiteDatabase opened = helper.getDatabase();

                        helper.beginTransaction();
                        try {
                            // Each task is taken under the lock but run outside it, so other
                            // threads can keep queuing while a task runs. Tasks added during the
                            // loop join the same transaction.
                            for (; ; ) {
                                final Clearable task;
                                synchronized (lock) {
                                    if (queue.isEmpty()) {
                                        break;
                                    }
                                    task = queue.removeFirst();
                                }

                                String taskName = task instanceof TaggedClearable ? ((TaggedClearable) task).getName() : task.getClass().getName();
                                task.clear();
                            }
                        } finally {
                            synchronized (lock) {
                                // Ends the transaction and closes only while the database is still
                                // open. A failure here is logged instead of thrown.
                                if (opened != null && opened.isOpen()) {
                                    try {
                                        helper.endTransaction();
                                        helper.close();
                                    } catch (Exception e) {
                                        PlotLog.logError(context, "BasicDatabaseThreadRunner", "Failed to close DB connection", e);
                                    }
                                }
                            }
                        }
                    } catch (Throwable t) {
                        // Catches every Throwable, including those from tasks, so one failure does
                        // not stop the worker thread.
                        PlotLog.logError(context, "BasicDatabaseThreadRunner", "Unhandled exception in onPostExecute", t);
                    }
                }
            };

            // Starts a first drain for tasks queued before the handler existed, since their
            // wake-ups were dropped.
            handler.sendEmptyMessage(0);
        }
    }
}
