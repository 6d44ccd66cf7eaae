/*
 * Thin wrapper over the app's default SharedPreferences. Every save goes through one shared editor
 * and commits synchronously. Every load returns a fixed default for an absent key: "" for strings,
 * 0 for numbers, false for booleans and null for string sets. Objects are stored as Gson JSON
 * strings and read back into a given class.
 */
package com.beldario.appid903.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Set;

public class MyPreferencesManager {

    private final static String TAG = "MyPreferencesManager";
    private Context context;
    private android.content.SharedPreferences settings;
    private SharedPreferences.Editor editor;

    public MyPreferencesManager(Context context) {
        this.context = context;
        settings = PreferenceManager.getDefaultSharedPreferences(this.context);
        // One editor serves all saves; commit blocks until written, and its boolean result is
        // ignored.
        editor = settings.edit();
    }

    public void saveStringSet(String key, Set<String> value) {
        editor.putStringSet(key, value);
        editor.commit();
    }

    public Set<String> loadStringSet(String key) {
        return settings.getStringSet(key, null);
    }

    public void saveStringPreferences(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * A key saved under a different type makes the typed getters throw ClassCastException.
     */
    public String loadStringPreferences(String key) {
        return settings.getString(key, "");
    }

    public void saveIntPreferences(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    public long loadLongPreferences(String key) {
        return settings.getLong(key, 0);
    }

    public void saveLongPreferences(String key, long value) {
        editor.putLong(key, value);
        editor.commit();
    }

    public int loadIntPreferences(String key) {
        return settings.getInt(key, 0);
    }

    public void saveFloatPreferences(String key, float value) {
        editor.putFloat(key, value);
        editor.commit();
    }

    public void saveSerializable(String key, Object serializable) {
        Gson gson = new Gson();
        String json = gson.toJson(serializable);
        editor.putString(key, json);
        editor.commit();
    }

    /**
     * Returns null for an absent or empty key; otherwise Gson builds an instance of type, and
     * malformed JSON throws JsonSyntaxException.
     */
    public Object loadSerializable(String key, final Class type) {
        Gson gson = new Gson();
        String json = settings.getString(key, "");

        Log.d(TAG, "json: " + json);

        if (json.isEmpty()) {
            return null;
        }

        return gson.fromJson(json, type);
    }

    public float loadFloatPreferences(String key) {
        return settings.getFloat(key, 0.0f);
    }

    public void saveBooleanPreferences(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean loadBooleanPreferences(String key) {
        return settings.getBoolean(key, false);
    }

}
