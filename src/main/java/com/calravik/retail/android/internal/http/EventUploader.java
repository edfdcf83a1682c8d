/*
 * Uploads recorded events to the server as JSON POST requests and reports the outcome through
 * NotificationService callbacks. Both publish paths turn each event into a message with its age in
 * seconds via convertEvents, encode a body with JsonEncoder, attach the public key as credentials
 * and hand the request to the RequestSender, whose callback later maps the response to success or
 * failure. publishSimple only stores events and checks a JSON status in the reply. publish also
 * sends location, device state and loaded tiles, decodes a Container from the reply and records
 * timing and counts on the shared PerformanceMetrics trace.
 */
package com.calravik.retail.android.internal.http;

import com.google.firebase.perf.FirebasePerformance;
import com.calravik.retail.android.internal.services.Clock;
import com.calravik.retail.android.internal.services.Identifiable;
import com.calravik.retail.android.internal.services.NotificationService;
import com.calravik.retail.android.internal.catalog.Container;
import com.calravik.retail.android.internal.config.Campaign;
import com.calravik.retail.android.internal.config.Config;
import com.calravik.retail.android.internal.config.Message2;
import com.calravik.retail.android.internal.config.Options;
import com.calravik.retail.android.internal.decoding.Decoder;
import com.calravik.retail.android.internal.decoding.StreamDecoder;
import com.calravik.retail.android.internal.exceptions.HttpException;
import com.calravik.retail.android.internal.json.JsonEncoder;
import com.calravik.retail.android.internal.json.JsonResponseParser;
import com.calravik.retail.android.internal.location.PerformanceMetrics;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TimedValue;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.status.StatusKey;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.SomeOption;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Coordinates recording of events by uploading them to the server.
 */
public final class EventUploader implements NotificationService {
    private final RequestSender httpClient;
    private final Clock clock;
    private final Identifiable identity;
    private final String baseUrl;
    /**
     * Sent with every request; always an empty map, since the constructor sets it and the field is
     * final.
     */
    private final Map<String, String> headers;
    /**
     * Shared with the publish callbacks, which write network time and trace attributes to it.
     */
    final PerformanceMetrics tracker;

    public EventUploader(RequestSender httpClient, Clock clock,
            Identifiable identity, String baseUrl, PerformanceMetrics tracker) {

        this.httpClient = httpClient;
        this.clock = clock;
        this.identity = identity;
        this.baseUrl = baseUrl;
        this.tracker = tracker;
        this.headers = Collections.emptyMap();
    }

    /**
     * Builds the credentials for each upload: the public key goes in the password slot and the
     * username text is left empty.
     */
    private static HttpRequest.Credentials credentials(String appKey) {
        return new HttpRequest.Credentials("", appKey);
    }

    @Override
    public void publishSimple(Set<Event> events, Option<String> advertisingId,
            Option<Boolean> advertisingOptOut, Map<String, String> segmentationProperties,
            final NotificationService.SimpleCallback callback,
            final Option<String> publicKey, Option<PlotContext> ctx) {

        // Without a public key no request is made, and the callback gets onSuccess at once.
        if (publicKey.isNone()) {
            callback.onSuccess(events, ctx);
            return;
        }

        try {
            // A malformed base URL makes this throw URISyntaxException, which the catch below
            // passes to callback.onFailure.
            URI uri = new URI(baseUrl + "/storeEvents");

            List<Message2> geofenceEvents = convertEvents(events);

            String json =
                    JsonEncoder.serializeEvents(new Campaign(identity.getIdentifier(),
                            geofenceEvents,
                            advertisingId,
                            advertisingOptOut,
                            segmentationProperties));

            HttpRequest request =
                    new HttpRequest(uri, HttpRequest.HttpMethod.POST, new SomeOption<>(credentials(publicKey.get())),
                            headers, new SomeOption<>(json));

            // A null or empty body counts as success. Otherwise the body is parsed as a status,
            // and a disabled status becomes an HttpException; the catch routes that, and any parse
            // error, to callback.onFailure.
            StringCallback resultCallback = new StringCallback() {
                @Override public void onResponse(HttpResponse<String> response) {
                    try {
                        String body = response.body;
                        if (body != null && !body.isEmpty()) {
                            StatusKey status = JsonResponseParser.parseResponse(body);
                            if (!status.enabled) {
                                throw new HttpException(status.key,
                                        status.value);
                            }
                        }
                        callback.onSuccess(events, ctx);
                    } catch (Exception e) {
                        callback.onFailure(e, ctx);
                    }
                }

                @Override
                public void onFailure(Option<HttpResponse<String>> response, Option<Exception> e) {
                    // If the server replied, its body is parsed for a status key and value and
                    // thrown as an HttpException. With no response, the transport exception is
                    // rethrown. Either way the throw lands in the catch, so the caller gets a
                    // single onFailure.
                    try {
                        if (!response.isNone()) {
                            String body = response.get().body;
                            StatusKey status = JsonResponseParser.parseResponse(body);
                            throw new HttpException(status.key, status.value);
                        }
                        throw e.get();
                    } catch (Exception ex) {
                        callback.onFailure(ex, ctx);
                    }
                }
            };

            httpClient.sendTask(request, resultCallback);
        } catch (URISyntaxException e) {
            callback.onFailure(e, ctx);
        }
    }

    @Override
    public void publish(Set<Event> events, GeoLocation location, final float accuracy,
            Option<Long> beaconNotificationVersion, Option<String> advertisingId, Option<Boolean> advertisingOptOut,
            Map<String, String> segmentationProperties, final NotificationService.SendCallback callback,
            Option<String> publicKey, final boolean collectBeacons, final TriggerType2 triggerType,
            final int batteryLevel, final boolean charging, final String connectionType,
            final boolean metered,final boolean roaming,
            Collection<TimedValue> loadedTiles, final Option<PlotContext> ctx) {

        // No key means no upload: success is reported with an empty container option and no
        // request is sent.
        if (publicKey.isNone()) {
            callback.onSuccess(events, location, NoneOption.<Container>none(), publicKey, ctx);
            return;
        }

        try {
            // Tracing is optional; the empty catch keeps a Firebase Performance failure from
            // stopping the upload.
            try {
                if (tracker.enabled) {
                    tracker.networkTrace = FirebasePerformance.getInstance().newTrace("dataupdate_trace");
                    tracker.networkTrace.start();
                }
            } catch (Exception e) {
            }
            // Taken before the URI and JSON are built and read in both callbacks, so the recorded
            // network time covers encoding as well as the round trip.
            final long startTime = System.currentTimeMillis();
            URI url = new URI(baseUrl + "/storeEventsAndLoadNotifications");
            List<Message2> geofenceEvents = convertEvents(events);

            // Config.KEYS is copied before "beacon" is added, so the shared list is not changed.
            // Without beacon collection the original list is passed as is.
            List<String> keysTmp = Config.KEYS;
            if (collectBeacons) {
                keysTmp = new ArrayList<>(keysTmp);
                keysTmp.add("beacon");
            }

            final List<String> keys = keysTmp;

            String json = JsonEncoder.serializeUpdate(
                new Config(identity.getIdentifier(), geofenceEvents, location,
                    accuracy, beaconNotificationVersion, advertisingId, advertisingOptOut, segmentationProperties,
                    keys,
                    new Options(!metered,
                            connectionType, charging, triggerType.name, batteryLevel, roaming),
                    loadedTiles));

            HttpRequest request =
                            new HttpRequest(url, HttpRequest.HttpMethod.POST,
                                    new SomeOption<>(credentials(publicKey.get())),
                                    headers, new SomeOption<>(json));
                    // Receives the body already decoded into a Container by StreamDecoder and maps
                    // the HTTP status to the caller's callbacks.
                    Decoder callbackWrapper = new Decoder() {
                        @Override
                        public void onResponse(HttpResponse<Container> response) {
                            tracker.putNetworkTime(System.currentTimeMillis() - startTime);
                            int status = response.statusCode;
                            try {
                                if (tracker.enabled) {
                                    tracker.networkTrace.putAttribute("response_code", Integer.toString(status));
                                }
                            } catch (Exception e) {
                            }
                            // Only 2xx counts as success: 204 passes, while 304 or 500 goes to
                            // onFailure as an HttpException that carries the status code as text
                            // and no key.
                            boolean success = 200 <= status && status < 300;
                            if (!success) {
                                callback.onFailure(
                                        new HttpException(
                                                NoneOption.<String>none(),
                                                new SomeOption<>(Integer.toString(response.statusCode))),
                                                ctx);
                            } else {
                                Option<Container> result;
                                try {
                                    result = new SomeOption<>(response.body);

                                    // Trace attributes are best effort; any exception in this
                                    // block is swallowed, so success is still reported.
                                    try {
                                        if (tracker.enabled) {
                                            if (result.isSome()) {
                                                Container container = result.get();
                                                tracker.networkTrace.putAttribute("geohash_count",
                                                        Integer.toString(container.getGroupCount()));
                                                if (container.isLive()) {
                                                    tracker.networkTrace.putAttribute("quicksync", "true");
                                                }
                                                // Sums records over every group: groups holding 3
                                                // and 5 records give a notification_count of 8.
                                                int notificationCount = 0;
                                                for (int i = 0; i < container.getGroupCount(); i++) {
                                                    notificationCount += container.getGroup(i).getRecordCount();
                                                }
                                                tracker.networkTrace.putMetric("notification_count", notificationCount);
                                            } else {
                                                tracker.networkTrace.putAttribute("empty_response_object", "true");
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                    callback.onSuccess(events, location, result, publicKey, ctx);
                                } catch (Exception e) {
                                    callback.onFailure(e, ctx);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Option<HttpResponse<Container>> response, Option<Exception> exception) {
                            // Network time is recorded on failure too, so failed uploads also
                            // count in the tracker.
                            tracker.putNetworkTime(System.currentTimeMillis() - startTime);
                            callback.onFailure(exception.get(), ctx);
                        }
                    };
                    httpClient.sendWithCallback(request, callbackWrapper,
                            StreamDecoder.INSTANCE);

        } catch (URISyntaxException e) {
            // Only a bad URI lands here, and the request was never sent, so the trace started
            // above is stopped here.
            callback.onFailure(e, ctx);
            tracker.stopNetworkTrace();
        }
    }

    /**
     * Converts events to messages that carry each event's age in whole seconds. All ages are
     * measured against one clock reading, so a batch shares the same reference time.
     */
    private List<Message2> convertEvents(Set<Event> events) {
        ArrayList<Message2> result = new ArrayList<>(events.size());
        long now = clock.getDate().getTime();

        for (Event event : events) {
            // Integer division truncates: an event 2,750 ms old gets age 2, and one less than a
            // second old gets 0.
            int age = (int) ((now - event.time.getTime()) / 1000);
            result.add(new Message2(event.id, event.type,
                    age, event.data));
        }
        return result;
    }
}
