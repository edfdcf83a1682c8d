/*
 * Tracks one processing run started by a trigger, including the trigger type and id, a random
 * UUID, a creation date, a log buffer and a counter. The counter starts at 1 and is adjusted by
 * acquire and release. The log method appends lines to the buffer while holding the buffer's lock,
 * and toMap exports the collected text under the key "contents".
 */
package com.calravik.retail.android.internal.model;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public final class PlotContext {

    private final Class<?> triggerClass;

    public final TriggerType2 triggerType;

    public UUID uuid;
    public String triggerId;
    public SynchronizedBuffer logContext;

    public Date creationDate;

    public int lock;

    public PlotContext(TriggerType2 triggerType, String triggerId, Class<?> triggerClass, Date creationDate) {
        this.triggerType = triggerType;
        this.triggerId = triggerId;
        this.triggerClass = triggerClass;
        // Each context gets a fresh random UUID, so two contexts built from the same trigger and
        // date still differ.
        this.uuid = UUID.randomUUID();
        this.logContext = new SynchronizedBuffer();
        this.creationDate = creationDate;
        this.lock = 1;
    }

    public final void acquire() {
        lock++;
    }

    public final void release() {
        lock--;
    }

    public final void log(String tag, String message) {
        SynchronizedBuffer logContext = this.logContext;
        // The whole line is appended while holding the buffer's own lock object, so lines from
        // concurrent callers are not mixed within a line.
        synchronized (logContext.lock) {
            // For example, log("geo", "entered") appends "geo: entered" followed by a newline.
            logContext.buffer.append(tag).append(": ").append(message).append("\n");
        }
    }

    public final HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("contents", logContext.getContents());
        return map;
    }

    @Override
    public final String toString() {
        return "PlotContext{" +
                "logContext=" + logContext +
                ", triggerClass=" + triggerClass +
                ", triggerType=" + triggerType +
                ", uuid=" + uuid +
                ", creationDate=" + creationDate +
                ", lock=" + lock +
                '}';
    }
}
