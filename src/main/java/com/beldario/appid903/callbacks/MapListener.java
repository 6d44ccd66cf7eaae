package com.beldario.appid903.callbacks;

/**
 * Most members are fire-and-forget hooks; only isRunning returns state to the caller.
 */
public interface MapListener {

    void setLocked(boolean locked);

    void onLocation(double latitude, double longitude, String address);

    void setMuted2(boolean muted);

    void openCatalog(boolean isFrom);

    void setPlaying(boolean playing);

    void onPause2();

    void onQuit();

    void loadFromDirection();

    void onTick();

    void closeDirectionFragment();

    boolean isRunning();
}
