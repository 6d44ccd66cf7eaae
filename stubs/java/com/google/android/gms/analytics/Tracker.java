/*
 * Stand-in for com.google.android.gms.analytics.Tracker (play-services-analytics), which no registry
 * here serves. Only the member the app calls. It sends nothing: hits are kept in memory.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("trackingId", trackingId);
        synchronized (hits) {
            hits.add(hit);
        }
    }
}
