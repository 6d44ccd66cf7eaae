/*
 * Stand-in for com.google.android.gms.analytics.Tracker (play-services-analytics), which no registry
 * here serves. Only the member the app calls. It sends nothing: each hit is logged.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.d("Tracker", trackingId + " " + params);
    }
}
