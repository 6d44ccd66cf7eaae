/*
 * Declares a broad callback set covering event tracking, route-point selection, search-view
 * control, and hint, info, status and message reporting. Only isConnected, saveAsUserPoint and
 * getToken return values; every other member is a void notification, and coordinates arrive as
 * strings.
 */
package com.beldario.appid903.callbacks;

public interface TrackingListener {
    void sendEvent(String category, String action, String label);

    void setRoutePoint(String latitude, String longitude, String name, boolean isFrom);

    void setLevel(int level);

    void disableTouristMode();

    void onAgree();

    void closeSearchView();

    void showSearchPoint();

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
     * Saves a search hit as a user point and returns the server id it got.
     */
    String saveAsUserPoint(String serverId, String name, String address, String latitude, String longitude);

    String getToken();
}
