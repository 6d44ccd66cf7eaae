/*
 * Stand-in for com.google.ads.consent.ConsentStatus of the Google consent SDK (consent-library), which
 * no registry here serves: the user's choice about ad personalisation.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
