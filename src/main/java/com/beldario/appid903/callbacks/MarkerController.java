package com.beldario.appid903.callbacks;

import android.util.SparseArray;

import com.beldario.appid903.objects.Marker;

import java.util.HashMap;

/**
 * Implementations answer several boolean queries; setFavorites and setInfoWindowPages both receive rows as
 * a SparseArray of string maps keyed by position.
 */
public interface MarkerController {
    void addMarker(Marker marker);
    boolean setInfoWindowSubtitle(String subtitle);
    boolean setInfoWindowAddress(String address);
    void removeMarker(Marker marker);
    void editMarker(Marker marker);
    boolean hasPermission();
    boolean isFavorite(String serverId);
    void initialize();
    void onInfoWindowHidden();
    void hideInfoWindow();
    void resume();
    void onMarkerRenamed();
    void showInfoWindowProgress();
    boolean hideInfoWindowProgress();
    void refresh();
    void onNoInternet();
    boolean drawFavorites();
    void showDetails(HashMap<String, String> directions);
    /**
     * Returns a boolean so the caller can tell whether the data was taken.
     */
    boolean setFavorites(SparseArray<HashMap<String, String>> data);
    boolean setInfoWindowPages(SparseArray<HashMap<String, String>> data);

    boolean refreshMap();

    void setMode(int mode);

    /**
     * The info window was closed (back, close button, or swiped away).
     */
    void onInfoWindowClosed();
}
