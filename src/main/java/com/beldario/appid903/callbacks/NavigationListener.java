/*
 * Declares display and tracking hooks that navigation code calls back into.
 */
package com.beldario.appid903.callbacks;

public interface NavigationListener {
    void pauseTracking();
    void showStep(int step);
    void showBanner();
    void hideVoiceAlert();
    void showWarning();
    void reset();
}
