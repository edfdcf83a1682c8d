package com.selralio.kheni.nuktamember.Util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class AppConstant {

    /** Reads JSON text into the type of the token; null or empty text gives null. */
    public static <T> T parseJSONToObject(String json, TypeToken<T> type) {
        // A new Gson per call. The token carries the full generic type, e.g. a list's element
        // type.
        return new Gson().fromJson(json, type.getType());
    }
}
