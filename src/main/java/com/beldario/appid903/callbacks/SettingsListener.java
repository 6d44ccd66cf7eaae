package com.beldario.appid903.callbacks;

public interface SettingsListener {
    /**
     * Visibility and the Pro page are set separately, so callers may update either alone.
     */
    void setShown(boolean state);

    /**
     * Opens the Pro screen on the given page (Activity.setProgress is final, hence not that name).
     */
    void showPremiumPage(int page);
}
