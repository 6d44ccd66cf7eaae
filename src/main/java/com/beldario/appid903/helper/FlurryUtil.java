/*
 * Forwards errors and events to Flurry only when Prefs says analytics may be sent. The flag is
 * checked on every call, so a change of consent takes effect at once.
 */
package com.beldario.appid903.helper;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public class FlurryUtil {

    /**
     * With an Exception argument Java picks this overload; any other Throwable goes to the second
     * one.
     */
    public static void onError (String errorId, String message, Exception exception) {
        if (Prefs.isCanSendAnalytics()) {
            FlurryAgent.onError(errorId, message, exception);
        }
    }

    public static void onError (String errorId, String message, Throwable throwable) {
        if (Prefs.isCanSendAnalytics()) {
            FlurryAgent.onError(errorId, message, throwable);
        }
    }

    public static void logEvent(String eventName, Map<String, String> params) {
        if (Prefs.isCanSendAnalytics()) {
            FlurryAgent.logEvent(eventName, params);
        }
    }

}
