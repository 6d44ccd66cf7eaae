package com.beldario.appid903.callbacks;

public interface SettingsListener {
    /**
     * Closing the pop-up and opening the Pro page are separate, so callers may do either alone.
     */
    void closePopUp(boolean logClose);

    /**
     * Opens the Pro screen on the given page (Activity.setProgress is final, hence not that name).
     */
    void showPremiumPage(int page);
}
