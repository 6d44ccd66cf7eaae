package com.beldario.appid903;

import android.app.Application;
import android.content.Context;

/**
 * The application object. It keeps the application context for the static helpers (Prefs, GDPR,
 * FirebaseUtil) that have no context of their own.
 */
public class MyApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
