package com.beldario.appid903.callbacks;

public interface SettingsListener {
    /**
     * Visibility and progress are set separately, so callers may update either alone.
     */
    void setShown(boolean state);

    void setProgress(int progress);
}
