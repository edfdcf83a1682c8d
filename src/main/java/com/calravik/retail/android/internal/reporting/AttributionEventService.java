/*
 * Receives an internal broadcast asking to record an attribution event and, when the service is
 * enabled, records it with a foreground result context. It then requests a location and syncs the
 * recorded events with that location once it arrives. dispatch unpacks the intent and hands it to
 * sendAttribution. The result context found at the start is passed through recording, the location
 * request and its callback, and is stored at both ends.
 */
package com.calravik.retail.android.internal.reporting;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.ReceiverRegistry;
import com.calravik.retail.android.internal.services.Clock;
import com.calravik.retail.android.internal.services.EventRecorder;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.j.LocationListener;
import com.calravik.retail.android.internal.j.LocationRequester;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class AttributionEventService implements ReceiverRegistry {
	private final Context context;
	private final Preferences preferences;
	final EventRecorder eventRecorder;
	final ResultDispatcher resultDispatcher;
	private final LocationRequester locationRequester;
	final Clock clock;

	public AttributionEventService(Context context,
								   EventRecorder eventRecorder,
								   ResultDispatcher resultDispatcher,
								   LocationRequester locationRequester,
								   Clock clock,
								   Preferences preferences) {
		this.context = context;
		this.eventRecorder = eventRecorder;
		this.resultDispatcher = resultDispatcher;
		this.locationRequester = locationRequester;
		this.clock = clock;
		this.preferences = preferences;
	}

	private void sendAttribution(String actionName, Map<String, String> extra) {
		// The enabled flag defaults to true when no preference is stored, so only an explicit
		// false stops the event.
		Boolean isEnabled = this.preferences.isServiceEnabled().getOrDefault(Boolean.TRUE);

		if(!isEnabled) {
			PlotLog.logDebug(context, NoneOption.none(), "EventInformation", "Not sending attribution event. Plot is disabled.");
			return;
		}

		// Copies the extras before adding action_name, so the caller's map stays unchanged and the
		// immutable empty map from dispatch can be passed in. An extra already keyed action_name
		// is overwritten.
		final Map<String, String> values = new HashMap<>(extra);
		values.put("action_name", actionName);

		final Option<PlotContext> plotContext = resultDispatcher.findResult(TriggerType2.TRIGGER_FOREGROUND, getClass());
		eventRecorder.recordEventWithResult("attribution", new Date(), values, plotContext);
		resultDispatcher.sendResult(plotContext);

		// Syncing is deferred to the location callback, so it runs with whatever location the
		// requester returns, possibly none. The result context is stored again once that finishes.
		locationRequester.request(new LocationListener() {

			@Override
			public void onLocationResult(Option<GeoLocationWithAccuracy> location) {
				eventRecorder.syncEvents(clock.getDate(), location, plotContext);
				resultDispatcher.storeResult(plotContext);
			}

		}, plotContext);

		// The log prints the original map, so it shows the caller's extras without action_name.
		PlotLog.logDebug(context, plotContext, "EventInformation", "Sending attribution event '%s' with properties %s", actionName, StringUtils.mapToString(extra));
		resultDispatcher.storeResult(plotContext);
	}

	@Override
	public Collection<String> getActions() {
		return Collections.singletonList("com.calravik.internal.send_attribution_event");
	}

	@Override
	public void dispatch(Intent intent, ReceiverCallback callback) {
		// Intents for any other action are ignored.
		if (!"com.calravik.internal.send_attribution_event".equals(intent.getAction())) {
			return;
		}

		String actionName = intent.getStringExtra("actionName");
		//noinspection unchecked
		HashMap<String, String> extra = (HashMap<String, String>) intent.getSerializableExtra("extra");

		// A missing extra map is replaced by an empty one, so an event with only an action name is
		// still sent.
		if(extra != null) {
			this.sendAttribution(actionName, extra);
		} else {
			this.sendAttribution(actionName, Collections.<String, String>emptyMap());
		}
	}
}
