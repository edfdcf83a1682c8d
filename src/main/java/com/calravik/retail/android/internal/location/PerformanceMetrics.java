/*
 * Records optional Firebase Performance traces for match runs, notification counts, network time
 * and HTTP requests. Tracing is on only when the constructor receives true and the Firebase
 * Performance class loads. Every recording method does nothing while disabled and catches every
 * exception, so a trace that was never created (a null field) never reaches the caller.
 * startMatchRun has to come before putTrigger and putNotificationsOffered; otherwise those calls
 * hit a null trace and record nothing.
 */
package com.calravik.retail.android.internal.location;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;
import com.google.firebase.perf.metrics.Trace;
import com.calravik.retail.android.internal.http.HttpRequest;
import com.calravik.retail.android.internal.http.HttpResponse;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class PerformanceMetrics {

    /**
     * toString returns the lowercase attribute value stored on matchRunTrace. For example,
     * MONITORED_GEOFENCE gives "geofence".
     */
    public enum Trigger {
        SLC("slc"),
        JOB("job"),
        MONITORED_GEOFENCE("geofence"),
        PUSH("push"),
        FORCED("forced"),
        FOREGROUND("foreground");

        private final String value;

        Trigger(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Public and mutable, so the flag can be changed after construction. Turning it on when
     * httpMetrics is null makes finishHttpMetric fail inside its catch.
     */
    public boolean enabled = false;

    public Trace matchRunTrace;
    /**
     * This class never creates these two traces. Their public fields must be assigned elsewhere
     * before the put and stop methods here record anything.
     */
    public Trace notificationsTrace;
    public Trace networkTrace;
    /**
     * Stays null unless tracking was enabled in the constructor. It is synchronized so that
     * requests finishing on different threads can remove entries.
     */
    public Map<HttpRequest, HttpMetric> httpMetrics;
    Trace pendingTrace;

    public PerformanceMetrics(boolean track) {
        if (track) {
            try {
                // Loading the class by name confirms the Firebase Performance library is present
                // without touching its API. If it is missing, tracking stays disabled.
                Class.forName("com.google.firebase.perf.FirebasePerformance");
                httpMetrics = Collections.synchronizedMap(new HashMap<HttpRequest, HttpMetric>());
                enabled = true;
            } catch (java.lang.ClassNotFoundException e) {
                enabled = false;
            }
        }
    }

    public void startMatchRun() {
        try {
            if (enabled) {
                // Each call replaces matchRunTrace with a new started trace. A trace that was
                // already running is not stopped here.
                matchRunTrace = FirebasePerformance.getInstance().newTrace("geofence_match_run_trace");
                matchRunTrace.start();
            }
        } catch (Exception e) {
        }
    }

    public void putTrigger(Trigger trigger) {
        try {
            if (enabled) {
                matchRunTrace.putAttribute("trigger", trigger.toString());
            }
        } catch (Exception e) {
        }
    }

    public void putNotificationsOffered(int count) {
        try {
            if (enabled) {
                matchRunTrace.putMetric("notifications_offered_per_matchrun", count);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Uses the same metric name as putNotificationsOffered, but writes it to notificationsTrace
     * instead of the match-run trace.
     */
    public void putOfferedCount(int count) {
        try {
            if (enabled) {
                notificationsTrace.putMetric("notifications_offered_per_matchrun", count);
            }
        } catch (Exception e) {
        }
    }

    public void putNetworkTime(long time) {
        try {
            if (enabled) {
                networkTrace.putMetric("network_request_time_ms", time);
            }
        } catch (Exception e) {
        }
    }

    public void stopNetworkTrace() {
        try {
            if (enabled) {
                networkTrace.stop();
                // The field is cleared after stopping, so a second call without a new trace hits
                // null inside the catch and does nothing.
                networkTrace = null;
            }
        } catch (Exception e) {
        }
    }

    public void finishHttpMetric(HttpRequest httpRequest, Option<HttpResponse> response) {
        try {
            if (enabled) {
                // remove makes each request's metric finish at most once. A request with no stored
                // metric is skipped, and the status code is set only when a response is present.
                HttpMetric httpMetric = httpMetrics.remove(httpRequest);
                if (httpMetric != null) {
                    if (response.isSome()) {
                        httpMetric.setHttpResponseCode(response.get().statusCode);
                    }
                    httpMetric.stop();
                }
            }
        } catch (Exception e) {
        }
    }
}
