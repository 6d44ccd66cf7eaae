package com.beldario.appid903.callbacks;

/**
 * Notified when an operation is done.
 */
public interface DoneCallback {
    /**
     * Called with no arguments, so the callback gets no result or error value.
     */
    void onDone();
}
