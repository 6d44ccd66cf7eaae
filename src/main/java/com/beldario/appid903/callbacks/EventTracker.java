package com.beldario.appid903.callbacks;

public interface EventTracker {
    /**
     * Takes the category, action and label strings of an analytics event.
     */
    void sendEvent(String category, String action, String label);

    void sendFirebaseEvent(String label);
}
