/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics (play-services-analytics), which no
 * registry here serves. Only the members the app calls. It sends nothing; its trackers log their hits.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private GoogleAnalytics() {
    }

    /**
     * A tracker keeps no state, so each call may hand out a fresh one.
     */
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
