/*
 * Records named events with a time and a string data map, in one form with an optional
 * PlotContext. It also handles pending events: it returns them as a set, removes a given
 * collection, syncs with a current date, optional location and context, and flushes.
 */
package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public interface EventRecorder {
    void recordEventWithResult(
            String event,
            Date time,
            Map<String, String> data,
            Option<PlotContext> context);

    void recordEvent(
            String event,
            Date time,
            Map<String, String> data);

    Set<Event> getPendingEvents();

    void removeEvents(Collection<Event> events);

    void syncEvents(
            Date now,
            Option<GeoLocationWithAccuracy> location,
            Option<PlotContext> context);

    void flush();
}
