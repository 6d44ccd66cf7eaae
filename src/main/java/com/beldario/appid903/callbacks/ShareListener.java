package com.beldario.appid903.callbacks;

public interface ShareListener {
    /**
     * Only the failure path carries a string; the other two hooks take nothing.
     */
    void onFail(String found);

    void onJump();

    void onKick();
}
