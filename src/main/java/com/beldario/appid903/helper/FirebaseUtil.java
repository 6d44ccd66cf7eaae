/*
 * Wraps Firebase Analytics so that events are logged only if analytics were allowed when the
 * object was built. Otherwise no instance is fetched and logEvent does nothing.
 */
package com.beldario.appid903.helper;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldario.appid903.MyApplication;

public class FirebaseUtil {
    private FirebaseAnalytics firebaseAnalytics;

    public FirebaseUtil() {
        // The setting is read once here, so a later change of consent does not affect an existing
        // FirebaseUtil.
        if (Prefs.isCanSendAnalytics()) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(MyApplication.getAppContext());
        }
    }

    public void logEvent(String eventName, Bundle params) {
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(eventName, params);
        }
    }

}
