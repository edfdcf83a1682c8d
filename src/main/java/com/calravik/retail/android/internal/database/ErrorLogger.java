/*
 * Turns warnings and errors reported through the EventListener callbacks into "error" events in
 * the EventRecorder, while debug messages produce no event. Both callbacks go through logInternal,
 * which wraps the write in a task handed to the TaskQueue, so the recording happens when that
 * task's clear method runs. Any exception from enqueuing or from recording is caught and written
 * to the Android log, so it never reaches the caller.
 */
package com.calravik.retail.android.internal.database;

import android.util.Log;

import com.calravik.retail.android.internal.TaskQueue;
import com.calravik.retail.android.internal.services.Clock;
import com.calravik.retail.android.internal.services.EventListener;
import com.calravik.retail.android.internal.services.EventRecorder;
import com.calravik.retail.android.internal.services.NetworkErrors;
import com.calravik.retail.android.internal.reporting.Clearable;
import com.calravik.retail.android.internal.util.Option;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

public final class ErrorLogger implements EventListener {
	private final TaskQueue taskQueue;
	final EventRecorder eventStore;
	final Clock clock;

	public ErrorLogger(EventRecorder eventStore, TaskQueue taskQueue, Clock clock) {
		this.eventStore = eventStore;
		this.clock = clock;
		this.taskQueue = taskQueue;
	}

	@Override
	public void onDebug(String domain, String message, Option<Throwable> exception) {
	}

	@Override
	public void onWarning(String domain, String message, Option<Throwable> exception) {
		// onWarning is logged with level WARN.
		logInternal("WARN", domain, message, exception);
	}

	@Override
	public void onError(String domain, String message, Option<Throwable> exception) {
		logInternal("ERROR", domain, message, exception);
	}

	private void logInternal(final String level, final String source, final String message, final Option<Throwable> ex) {
		String tag = "PLOT";

		try {
			// The map, the date and the exception text are all built inside the task, so
			// clock.getDate() gives the time the task runs, not the time of the report.
			taskQueue.enqueue(new Clearable() {
				@Override
				public void clear() {
					try {
						HashMap<String, String> extra = new HashMap<>(4);
						extra.put("level", level);
						extra.put("message", message);
						extra.put("domain", source);
						if (!ex.isNone()) {
							Throwable throwable = ex.get();
							// Network errors keep only their message; any other throwable stores
							// its toString, a newline and the full stack trace.
							if (!NetworkErrors.isNetworkError(throwable)) {
								StringWriter stringWriter = new StringWriter();
								stringWriter.write(throwable.toString());
								stringWriter.write("\n");
								PrintWriter printWriter = new PrintWriter(stringWriter);
								throwable.printStackTrace(printWriter);
								stringWriter.flush();
								stringWriter.close();
								extra.put("exception", stringWriter.toString());
							} else{
								extra.put("exception", throwable.getMessage());
							}
						}

						eventStore.recordEvent("error", clock.getDate(), extra);
					} catch (Exception e) {
						// Failures inside the task are logged with "(2)" and those from enqueue
						// with "(1)", which tells the two paths apart in the log.
						Log.e("PLOT", "Failed to log event in DB (2)", e);
					}

				}
			});
		} catch (Exception e) {
			Log.e(tag, "Failed to log event in DB (1)", e);
		}

	}
}
