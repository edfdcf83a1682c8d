/*
 * Stand-in for Firebase Performance's Trace: a named span with attributes and counters, kept in memory.
 */
package com.google.firebase.perf.metrics;

import java.util.HashMap;
import java.util.Map;

public class Trace {
    private final String name;
    private final Map<String, String> attributes = new HashMap<>();
    private final Map<String, Long> metrics = new HashMap<>();
    private long startMillis, stopMillis;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startMillis = System.currentTimeMillis();
    }

    public void stop() {
        stopMillis = System.currentTimeMillis();
    }

    /**
     * Takes any name and value, while the library drops attributes that break its name, length or
     * count limits.
     */
    public void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    public void putMetric(String metricName, long value) {
        metrics.put(metricName, value);
    }

    @Override
    public String toString() {
        return name + attributes + metrics + " " + (stopMillis - startMillis) + " ms";
    }
}
