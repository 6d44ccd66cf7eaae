/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics (play-services-analytics), which no
 * registry here serves. Only the members the app calls. It sends nothing; its trackers keep their hits
 * in memory.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context appContext;
    private final Map<String, Tracker> trackers = new HashMap<>();

    private GoogleAnalytics(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * One instance per application.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new GoogleAnalytics(appContext);
        }
        return instance;
    }

    /**
     * The same tracking id gives the same tracker.
     */
    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }
}
