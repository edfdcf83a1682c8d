/*
 * Moves the completion of Play services Tasks and Guava ListenableFutures back onto the shared
 * TaskQueue, so consumers run there rather than on the main thread, where Task listeners added
 * without an executor run. runApiTask first checks that a GoogleApi is available, then invokes the
 * API call and hands the resulting Task to runTask, which enqueues the consumer once the Task
 * completes. runFuture does the same for futures through an Executor backed by the queue. A
 * private synchronous flag switches runTask and runFuture to blocking the calling thread instead.
 */
package com.calravik.retail.android.internal.location;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.common.util.concurrent.ListenableFuture;
import com.calravik.retail.android.internal.TaskQueue;
import com.calravik.retail.android.internal.reporting.TaggedClearable;
import com.calravik.retail.android.internal.util.Preconditions;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.ValueConsumer;
import com.calravik.retail.android.internal.util.ValueTransformer;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/**
 * Utility class to run tasks received from google play services on the plot background thread
 */
final class GoogleThreadRunner {

    final TaskQueue taskQueue;
    final Context context;

    // when set, tasks are awaited on the calling thread
    private boolean synchronous = false;

    public GoogleThreadRunner(Context context, TaskQueue taskQueue) {
        // Only the queue is required; context is used solely for error logging.
        Preconditions.checkNotNull(taskQueue);
        this.context = context;
        this.taskQueue = taskQueue;
    }

    /**
     * Adapts the TaskQueue to Executor: each runnable becomes a queued TaggedClearable named
     * "Executor:" plus the runnable's class name.
     */
    private Executor createExecutor(){
        return new Executor(){
            @Override
            public void execute(final Runnable runnable) {
                taskQueue.enqueue(new TaggedClearable() {
                    @Override
                    public void clear() {
                        runnable.run();
                    }

                    @Override
                    public String getName() {
                        return "Executor:" + runnable.getClass().getName();
                    }
                });
            }
        };
    }

    /**
     * The consumer is given the Task itself, whether it succeeded or failed, so it must check
     * isSuccessful before reading a result.
     */
    public <T> void runTask(Task<T> task, final ValueConsumer<Task<T>> consumer){
        Preconditions.checkNotNull(consumer);
        if(synchronous){
            try {
                // block on task completion
                Tasks.await(task);
                // In synchronous mode, Tasks.await throws ExecutionException for a failed Task.
                // The consumer is therefore called only on success, and failures surface as a
                // RuntimeException.
                consumer.accept(task);
                return;
            } catch (ExecutionException e) {
                throw new RuntimeException("Failed to wait for task result", e);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before rethrowing, so callers further up the
                // stack can still see it.
                Thread.currentThread().interrupt();
                throw new RuntimeException("Failed to wait for task result", e);
            }
        }
        task.addOnCompleteListener(new OnCompleteListener<T>() {
            @Override
            public void onComplete(final Task<T> completedTask) {
                // The completion listener only enqueues work; the consumer itself runs later on
                // the queue thread, tagged with its class name.
                taskQueue.enqueue(new TaggedClearable() {
                    @Override
                    public void clear() {
                        consumer.accept(completedTask);
                    }

                    @Override
                    public String getName() {
                        return "GoogleDatabaseThreadRunnerAdapter:" + consumer.getClass().getName();
                    }
                });
            }
        });
    }

    /**
     * Availability failures and exceptions thrown by the transformer are both turned into a failed
     * Task. The consumer thus receives a Task in every branch and runs on the queue like a normal
     * result.
     */
    public <A extends GoogleApi<?>, T> void runApiTask(final A api, final ValueTransformer<A, Task<T>> transformer, final ValueConsumer<Task<T>> consumer){
        // check whether the api is available
        GoogleApiAvailability.getInstance().checkApiAvailability(api)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(final Task<Void> availabilityTask) {

                        Task<T> apiTask;
                        try {
                            if (availabilityTask.isSuccessful()) {
                                // call the API
                                apiTask = transformer.apply(api);
                            } else {
                                // fail the Task
                                Exception exception = availabilityTask.getException();
                                // A failed availability Task with no exception still yields a
                                // failed Task, using a generic IllegalStateException.
                                if(exception != null){
                                    apiTask = Tasks.forException(exception);
                                }else{
                                    apiTask = Tasks.forException(new IllegalStateException("Unexpected failure"));
                                }
                            }
                        } catch (Exception e){
                            // Exceptions from the API call itself are logged at error level before
                            // being wrapped.
                            PlotLog.logError(context, "GoogleThreadRunner",  "Failed to run API task", e);
                            apiTask = Tasks.forException(e);
                        }

                        // run the API Task or Exception in the taskQueue thread:
                        runTask(apiTask, consumer);
                    }
                });
    }

    /**
     * In synchronous mode, the value of get() is discarded and any failure is swallowed. The
     * consumer still runs in finally and must query the future itself.
     */
    public <T> void runFuture(final ListenableFuture<T> future, final ValueConsumer<ListenableFuture<T>> consumer){
        if(synchronous){
            try {
                // block on completion
                future.get();
            } catch (Exception e) {
                // ignore
            }finally {
                consumer.accept(future);
            }
        }else{
            // Otherwise the listener runs through the queue-backed executor, so the consumer runs
            // on the TaskQueue thread.
            future.addListener(new Runnable() {
                @Override
                public void run() {
                    consumer.accept(future);
                }
            }, createExecutor());
        }
    }

}
