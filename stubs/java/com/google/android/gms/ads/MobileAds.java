/*
 * Stand-in for com.google.android.gms.ads.MobileAds of Google Mobile Ads (play-services-ads), which no
 * registry here serves. Only the member the app calls. It contacts no ad server.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    /**
     * Nothing to fetch or start: this stand-in serves no ads.
     */
    public static void initialize(Context context) {
    }
}
