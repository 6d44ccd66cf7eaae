/*
 * Decides whether analytics may be sent, based on the user's region and the saved consent status,
 * and stores the decision through Prefs. Inside the EEA, or where the region is unknown, only an
 * explicit ALLOW turns analytics on. Elsewhere analytics stay on unless the status is DISALLOW.
 */
package com.beldario.appid903.helper;

import android.util.Log;

import com.google.ads.consent.ConsentInformation;
import com.beldario.appid903.MyApplication;

public class GDPR {

    private static final String TAG = "GDPR";

    public static void saveIsUseAnalyticsStatus() {
        boolean canSendAnalytics;
        ConsentInformation consentInformation
                = ConsentInformation.getInstance(MyApplication.getAppContext());
        // An unknown location counts as EEA here, so the stricter rule applies until the region is
        // known.
        if (consentInformation.isRequestLocationInEeaOrUnknown()) {
            Log.d(TAG, "User is EU");
            if (Prefs.getAnalyticsConsentStatus() == GDPR.ALLOW) {
                canSendAnalytics = true;
            } else {
                // Consent status is UNKNOWN or DISALLOW
                canSendAnalytics = false;
            }
        } else {
            Log.d(TAG, "User is NOT EU");
            if (Prefs.getAnalyticsConsentStatus() == GDPR.DISALLOW) {
                canSendAnalytics = false;
            } else {
                // Consent status is UNKNOWN or ALLOW
                canSendAnalytics = true;
            }
        }
        Prefs.setCanUserSendAnalytics(canSendAnalytics);
    }

    /**
     * These values are compared with Prefs.getAnalyticsConsentStatus(). UNKNOWN counts as refusal
     * in the EEA and as consent elsewhere.
     */
    public static final int UNKNOWN = 0;
    public static final int ALLOW = 1;
    public static final int DISALLOW = 2;

}
