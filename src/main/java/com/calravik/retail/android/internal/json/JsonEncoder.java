/*
 * Builds JSON request bodies as strings: an update body from a Config and an event-upload body
 * from a Campaign. Both share eventsToJson and mapToJson. Optional values are added only when
 * present, segmentation properties only when non-empty, and any JSONException is rethrown as the
 * unchecked MarshallerException.
 */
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

public final class JsonEncoder {
  /**
   * Turns each loaded tile into {"id": geohash, "version": version}, keeping the collection's
   * iteration order.
   */
  private static JSONArray toSegmentsJson(Collection<TimedValue> values) throws JSONException {
    JSONArray list = new JSONArray();
    for (TimedValue value : values) {
      JSONObject obj = new JSONObject();
      obj.put("id", value.geohash);
      // One object per loaded tile.
      obj.put("version", value.version);
      list.put(obj);
    }
    return list;
  }

  /**
   * deviceId, location, accuracy, events, capabilities, loadedTiles and updateConditions are
   * always written. org.json rejects a NaN or infinite number, so a NaN latitude, for example,
   * ends in MarshallerException.
   */
  public static String serializeUpdate(Config config) {
    JSONObject json = new JSONObject();

    try {
      json.put("deviceId", config.deviceId);
      GeoLocation location = config.location;
      JSONObject loc = new JSONObject();
      loc.put("latitude", location.getLatitude());
      loc.put("longitude", location.getLongitude());
      json.put("location", loc);
      json.put("accuracy", config.accuracy);

      json.put("events", eventsToJson(config.events));

      // isNone guards each get, so an absent optional leaves its key out entirely rather than
      // writing null.
      if (!config.beaconNotificationVersion.isNone()) {
        json.put("beaconNotificationVersion", config.beaconNotificationVersion.get());
      }
      if (!config.advertisingId.isNone()) {
        json.put("advertisingId", config.advertisingId.get());
      }
      if (!config.advertisingOptOut.isNone()) {
        json.put("advertisingOptOut", config.advertisingOptOut.get());
      }
      if(!config.segmentationProperties.isEmpty()) {
        json.put("segmentationProperties", mapToJson(config.segmentationProperties));
      }
      json.put("capabilities", new JSONArray(config.capabilities));
      json.put("loadedTiles", toSegmentsJson(config.loadedTiles));

      // The update conditions are copied field by field into a nested updateConditions object.
      Options opts = config.updateConditions;
      JSONObject obj = new JSONObject();
      obj.put("unmeteredConnection", opts.unmeteredConnection);
      obj.put("connectionType", opts.connectionType);
      obj.put("charging", opts.charging);
      obj.put("trigger", opts.trigger);
      obj.put("batteryLevel", opts.batteryLevel);
      obj.put("roaming", opts.roaming);
      json.put("updateConditions", obj);
    } catch (JSONException e) {
      throw new MarshallerException(e);
    }

    return json.toString();
  }

  /**
   * Smaller body for event upload: deviceId and events are always written, and the advertising
   * fields and segmentation properties follow the same presence rules as in serializeUpdate.
   */
  public static String serializeEvents(Campaign campaign) {
    JSONObject json = new JSONObject();
    try {
      json.put("deviceId", campaign.deviceId);
      json.put("events", eventsToJson(campaign.events));

      if (!campaign.advertisingId.isNone()) {
        json.put("advertisingId", campaign.advertisingId.get());
      }
      if (!campaign.advertisingOptOut.isNone()) {
        json.put("advertisingOptOut", campaign.advertisingOptOut.get());
      }
      if(!campaign.segmentationProperties.isEmpty()) {
        json.put("segmentationProperties", mapToJson(campaign.segmentationProperties));
      }
    } catch (JSONException e) {
      throw new MarshallerException(e);
    }

    return json.toString();
  }

  /**
   * Each event becomes an object with localId, eventType, secondsAgo and extra; extra is always
   * written, as {} when its map is empty.
   */
  private static JSONArray eventsToJson(Collection<Message2> events) throws JSONException {
    JSONArray eventArray = new JSONArray();
    for (Message2 event : events) {
      JSONObject eventJSON = new JSONObject();
      eventJSON.put("localId", event.localId);
      eventJSON.put("eventType", event.eventType);
      eventJSON.put("secondsAgo", event.secondsAgo);
      eventJSON.put("extra", mapToJson(event.extra));
      eventArray.put(eventJSON);
    }
    return eventArray;
  }

  /**
   * Copies entries into a new JSONObject; in org.json a null value removes the key, so entries
   * with null values are left out.
   */
  private static JSONObject mapToJson(Map<String, String> map) throws JSONException {
    JSONObject obj = new JSONObject();
    for (Map.Entry<String, String> entry: map.entrySet()) {
      obj.put(entry.getKey(), entry.getValue());
    }
    return obj;
  }
}
