package com.selralio.kheni.nuktamember.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * The app's key-value store, kept in the default SharedPreferences. Missing strings read as "",
 * missing numbers as 0 and missing flags as false.
 */
public class TinyDB {

    private final SharedPreferences preferences;

    public TinyDB(Context context) {
        // The application context keeps no Activity alive. The default file is shared with every
        // other user of it.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        // apply() saves in the background. A read right after sees the new value, but a crash
        // before the write can lose it.
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /** Stores the list as its JSON text. */
    public <T> void putList(String key, ArrayList<T> list) {
        // A null list is stored as the text "null".
        putString(key, new Gson().toJson(list));
    }

    /** Removes every value of this store; other preference files are left alone. */
    public void clear() {
        preferences.edit().clear().apply();
    }
}
