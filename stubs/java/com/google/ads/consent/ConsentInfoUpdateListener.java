/*
 * Stand-in for com.google.ads.consent.ConsentInfoUpdateListener of the Google consent SDK
 * (consent-library), which no registry here serves.
 */
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
