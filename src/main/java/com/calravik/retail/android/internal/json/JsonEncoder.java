package com.calravik.retail.android.internal.json;

import com.calravik.retail.android.internal.config.Campaign;
import com.calravik.retail.android.internal.config.Config;
import com.calravik.retail.android.internal.config.Message2;
import com.calravik.retail.android.internal.config.Options;
import com.calravik.retail.android.internal.exceptions.MarshallerException;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.TimedValue;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON request bodies; any JSONException is rethrown as MarshallerException.
 */
public final class JsonEncoder {
  private static JSONArray toSegmentsJson(Collection<TimedValue> values) throws JSONException {
    JSONArray list = new JSONArray();
    for (TimedValue value : values) {
      JSONObject obj = new JSONObject();
      obj.put("id", value.value);
      // The expiry time is sent under the "version" key, one object per loaded tile.
      obj.put("version", value.expiryTime);
      list.put(obj);
    }
    return list;
  }

  public static String serializeUpdate(Config config) {
    JSONObject json = new JSONObject();

    try {
      json.put("deviceId", config.id);
      GeoLocation location = config.segment;
      JSONObject loc = new JSONObject();
      loc.put("latitude", location.getLatitude());
      loc.put("longitude", location.getLongitude());
      json.put("location", loc);
      json.put("accuracy", config.radius);

      // Events are always written, even when the collection is empty.
      json.put("events", eventsToJson(config.messages));

      // Optional fields are left out entirely when absent rather than sent as null.
      if (!config.lastModified.isNone()) {
        json.put("beaconNotificationVersion", config.lastModified.get());
      }
      if (!config.landingPage.isNone()) {
        json.put("advertisingId", config.landingPage.get());
      }
      if (!config.resendable.isNone()) {
        json.put("advertisingOptOut", config.resendable.get());
      }
      if(!config.extras.isEmpty()) {
        json.put("segmentationProperties", mapToJson(config.extras));
      }
      // Capabilities are always sent, as an array built from the collection.
      json.put("capabilities", new JSONArray(config.segmentationIds));
      json.put("loadedTiles", toSegmentsJson(config.geotriggers));

      Options opts = config.options;
      JSONObject obj = new JSONObject();
      obj.put("unmeteredConnection", opts.primaryEnabled);
      obj.put("connectionType", opts.primaryValue);
      obj.put("charging", opts.secondaryEnabled);
      obj.put("trigger", opts.secondaryValue);
      obj.put("batteryLevel", opts.count);
      obj.put("roaming", opts.extraEnabled);
      json.put("updateConditions", obj);
    } catch (JSONException e) {
      throw new MarshallerException(e);
    }

    return json.toString();
  }

  /**
   * Same event and advertising fields as serializeUpdate, but without location, tiles or update
   * conditions.
   */
  public static String serializeEvents(Campaign campaign) {
    JSONObject json = new JSONObject();
    try {
      json.put("deviceId", campaign.id);
      json.put("events", eventsToJson(campaign.messages));

      if (!campaign.landingPage.isNone()) {
        json.put("advertisingId", campaign.landingPage.get());
      }
      if (!campaign.resendable.isNone()) {
        json.put("advertisingOptOut", campaign.resendable.get());
      }
      if(!campaign.extras.isEmpty()) {
        json.put("segmentationProperties", mapToJson(campaign.extras));
      }
    } catch (JSONException e) {
      throw new MarshallerException(e);
    }

    return json.toString();
  }

  private static JSONArray eventsToJson(Collection<Message2> events) throws JSONException {
    JSONArray eventArray = new JSONArray();
    for (Message2 event : events) {
      JSONObject eventJSON = new JSONObject();
      // Wire keys differ from the field names; this mapping defines the request format, so keep it
      // as is.
      eventJSON.put("localId", event.title);
      eventJSON.put("eventType", event.body);
      eventJSON.put("secondsAgo", event.id);
      eventJSON.put("extra", mapToJson(event.data));
      eventArray.put(eventJSON);
    }
    return eventArray;
  }

  /**
   * Copies string entries into a JSON object; an empty map gives {}.
   */
  private static JSONObject mapToJson(Map<String, String> map) throws JSONException {
    JSONObject obj = new JSONObject();
    for (Map.Entry<String, String> entry: map.entrySet()) {
      obj.put(entry.getKey(), entry.getValue());
    }
    return obj;
  }
}
