package com.beldario.appid903.callbacks;

/**
 * Combines event sending and reporting with the prompts and status hooks of the analytics
 * listener.
 */
public interface TrackingListener {
    void sendEvent(String category, String action, String label);

    void report(String category, String action, String label, boolean event);

    void setLevel(int level);

    void onAnnounce();

    void onAgree();

    void onArrive();

    void onAttach();

    void onHint(String first);

    void onInfo(String text);

    void onStatus(boolean status, String text);

    void onMessage(boolean success, String text);

    void onAsk();

    void onGreet(String found);

    void onHide();

    void onJoin(String found);

    boolean isConnected();

    /**
     * Argument order is user, latitude, token, longitude, host, not latitude beside longitude.
     */
    String buildUrl(String user, String latitude, String token, String longitude, String host);

    String getToken();
}
