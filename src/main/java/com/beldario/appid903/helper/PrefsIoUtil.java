/*
 * Static access to the application's default SharedPreferences, fetched from the context that
 * MyApplication.getAppContext() returns. Each value type has two overloads. The int one treats the
 * key as a string resource id, resolves it with getKey and forwards to the String one, which does
 * the actual read or write. Writes go through apply(), so the in-memory preferences change at once
 * and the disk write happens later in the background. The application context must be available
 * before any method here runs.
 */
package com.beldario.appid903.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.beldario.appid903.MyApplication;

import java.util.Collections;
import java.util.Set;

/**
 * Class for reading and writing shared preferences.
 */
public final class PrefsIoUtil {
    public static String getString(int key, String defaultValue) {
        return getString(getKey(key), defaultValue);
    }

    public static void setString(int key, String value) {
        setString(getKey(key), value);
    }

    public static Set<String> getStringSet(int key, Set<String> defaultValue) {
        return getStringSet(getKey(key), defaultValue);
    }

    public static void setStringSet(int key, Set<String> value) {
        setStringSet(getKey(key), value);
    }

    public static long getLong(int key, long defaultValue) {
        return getLong(getKey(key), defaultValue);
    }

    public static void setLong(int key, long value) {
        setLong(getKey(key), value);
    }

    public static int getInt(int key, int defaultValue) {
        return getInt(getKey(key), defaultValue);
    }

    public static void setInt(int key, int value) {
        setInt(getKey(key), value);
    }

    public static boolean getBoolean(int key, boolean defaultValue) {
        return getBoolean(getKey(key), defaultValue);
    }

    public static void setBoolean(int key, boolean value) {
        setBoolean(getKey(key), value);
    }

    public static String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static void setString(String key, String value) {
        // apply() returns without waiting for the disk, and its outcome is not reported back to
        // the caller.
        edit().putString(key, value).apply();
    }

    public static Set<String> getStringSet(String key, Set<String> defaultValue) {
        // Wrapped read-only so callers cannot change the set the preferences return; a null
        // result, which can only come from a null defaultValue with a missing key, stays null.
        Set<String> stringSet = getPreferences().getStringSet(key, defaultValue);
        return stringSet == null ? null : Collections.unmodifiableSet(stringSet);
    }

    public static void setStringSet(String key, Set<String> value) {
        edit().putStringSet(key, value).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    public static void setLong(String key, long value) {
        edit().putLong(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static void setInt(String key, int value) {
        edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static void setBoolean(String key, boolean value) {
        edit().putBoolean(key, value).apply();
    }

    public static void remove(int key) {
        remove(getKey(key));
    }

    public static void remove(String key) {
        edit().remove(key).apply();
    }

    public static boolean contains(int key) {
        return getPreferences().contains(getKey(key));
    }

    public static boolean contains(String key) {
        return getPreferences().contains(key);
    }

    /**
     * Formats the resource string with formatArgs as String.format does; the int overloads in this
     * class pass no arguments.
     */
    public static String getKey(int keyId, Object... formatArgs) {
        return getResources().getString(keyId, formatArgs);
    }

    private static SharedPreferences.Editor edit() {
        return getPreferences().edit();
    }

    private static SharedPreferences getPreferences() {
        // Looked up on every call rather than held in a field.
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    private static Resources getResources() {
        return getContext().getResources();
    }

    private static Context getContext() {
        return MyApplication.getAppContext();
    }

    /**
     * The private constructor keeps this all-static class from being instantiated.
     */
    private PrefsIoUtil() {}
}
