package com.beldario.appid903.callbacks;

/**
 * Most members are fire-and-forget hooks; only requestRoute returns state to the caller.
 */
public interface MapListener {

    void useMyLocation(boolean isFrom);

    void setToLocation(double latitude, double longitude, String name);

    void openDirectionFragment(boolean loadHistory);

    void openCatalog(boolean isFrom);

    void pickFavorite(boolean isFrom);

    void swapDirections();

    void onDrawerCollapsed();

    void loadFromDirection();

    void loadToDirection();

    void closeDirectionFragment();

    boolean requestRoute();
}
