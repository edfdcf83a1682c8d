/*
 * Stand-in for Firebase Performance's HttpMetric: one HTTP call's method, URL, response code and attributes,
 * kept in memory.
 */
package com.google.firebase.perf.metrics;

import java.util.HashMap;
import java.util.Map;

public class HttpMetric {
    private final String url, method;
    private final Map<String, String> attributes = new HashMap<>();
    private int responseCode;
    private long startMillis, stopMillis;

    public HttpMetric(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public void start() {
        startMillis = System.currentTimeMillis();
    }

    public void stop() {
        stopMillis = System.currentTimeMillis();
    }

    public void setHttpResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * Takes any name and value, while the library drops invalid attributes and caps how many are
     * kept.
     */
    public void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    @Override
    public String toString() {
        return method + " " + url + " " + responseCode + attributes + " " + (stopMillis - startMillis) + " ms";
    }
}
