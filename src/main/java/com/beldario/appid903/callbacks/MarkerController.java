package com.beldario.appid903.callbacks;

import android.util.SparseArray;

import com.beldario.appid903.objects.Marker;

import java.util.HashMap;

/**
 * Implementations answer several boolean queries; parseRoutes and hasRoutes both receive routes as
 * a SparseArray of string maps keyed by position.
 */
public interface MarkerController {
    void addMarker(Marker marker);
    boolean isAvailable(String id);
    boolean isValidQuery(String query);
    void removeMarker(Marker marker);
    void selectMarker(Marker marker);
    boolean hasPermission();
    boolean on(String id);
    void initialize();
    void startNavigation();
    void pause();
    void resume();
    void stop();
    void hideProgress();
    boolean isReady();
    void refresh();
    void onOpen();
    boolean isActive();
    void showDetails(HashMap<String, String> directions);
    /**
     * Returns a boolean so the caller can tell whether the data was taken.
     */
    boolean parseRoutes(SparseArray<HashMap<String, String>> data);
    boolean hasRoutes(SparseArray<HashMap<String, String>> data);

    boolean isNavigating();

    void setMode(int mode);

    /**
     * The info window was closed (back, close button, or swiped away).
     */
    void onInfoWindowClosed();
}
