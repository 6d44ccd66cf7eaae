/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (play-services-base), which no
 * registry here serves. Only the member the app calls. The location stand-ins hand on to Android's
 * LocationManager, so "services available" means the device has one.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        if (context.getSystemService(Context.LOCATION_SERVICE) != null) {
            return ConnectionResult.SUCCESS;
        }
        return ConnectionResult.SERVICE_MISSING;
    }
}
