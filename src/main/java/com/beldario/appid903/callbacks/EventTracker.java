package com.beldario.appid903.callbacks;

public interface EventTracker {
    /**
     * Takes the same three strings as the report methods elsewhere, without a flag.
     */
    void sendEvent(String category, String action, String label);

    void sendFirebaseEvent(String label);
}
