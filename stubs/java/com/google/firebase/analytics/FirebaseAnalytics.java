/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (firebase-analytics), which no registry
 * here serves. Only the members the app calls. It sends nothing: while collection is enabled, each event
 * is logged. The collection switch is kept in the app's SharedPreferences, as the SDK keeps it across
 * starts (enabled until turned off).
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String PREFS_NAME = "firebase_analytics";
    private static final String ENABLED_KEY = "collection_enabled";

    private final SharedPreferences preferences;

    private FirebaseAnalytics(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The state lives in the preferences, so each call may hand out a fresh view of it.
     */
    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics(context);
    }

    public void logEvent(String name, Bundle params) {
        if (preferences.getBoolean(ENABLED_KEY, true)) {
            Log.d("FirebaseAnalytics", name + " " + params);
        }
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        preferences.edit().putBoolean(ENABLED_KEY, enabled).apply();
    }
}
