package com.beldario.appid903.callbacks;

public interface ShareListener {
    /**
     * Only rateInStore carries a string; the other two hooks take nothing.
     */
    void rateInStore(String packageName);

    void closeRatePrompt();

    void sendFeedback();
}
