/*
 * Parses a JSON status response into a StatusKey: success must be present as a boolean, while
 * errorMessage and errorCode are optional and are passed to Options.optionOf as null when missing.
 * Malformed JSON or a missing success field becomes a MarshallerException.
 */
package com.calravik.retail.android.internal.json;

import com.calravik.retail.android.internal.exceptions.MarshallerException;
import com.calravik.retail.android.internal.status.StatusKey;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Options;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonResponseParser {
  public static StatusKey parseResponse(String str) {
    JSONObject obj;
    try {
      obj = new JSONObject(str);

      boolean success = obj.getBoolean("success");
      Option<String> errorMessage = Options.optionOf(obj.optString("errorMessage", null));
      Option<String> errorCode = Options.optionOf(obj.optString("errorCode", null));

      return new StatusKey(success, errorMessage, errorCode);
    } catch (JSONException e) {
      throw new MarshallerException(e);
    }
  }
}
