/*
 * Builds a new AdMob AdRequest on every call, passing content-rating and personalization settings
 * to the AdMob adapter in a network-extras bundle.
 */
package com.beldario.appid903.helper;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

public class AdmobUtil {

    public static AdRequest getRequest()  {
        // Build ad request.
        Bundle extras = new Bundle();
        // Every request is capped at the PG content rating, whatever the user's preference.
        extras.putString("max_ad_content_rating", "PG");

        // When the stored preference turns tailored ads off, the npa extra is added; otherwise the
        // bundle carries only the rating.
        if (!Prefs.isTailorAds()) {
            // Request non-personalized ads
            extras.putString("npa", "1");
        }

        // The registered devices receive test ads, and the keywords are sent as targeting hints.
        return new AdRequest.Builder()
                .addTestDevice("EC3104ADF2550DFBE80430DF8A87A901")
                .addTestDevice("BBDF3482153CF1DA4974C4E01B7DC0D5")
                .addTestDevice("CE20BF2A9E06DD2492E7B6D45F366C3B")
                .addTestDevice("50CDF905BCA48C56EC7348B759380F0A")
                .addTestDevice("444A7A75CD3B316255B5E724832FE783")
                .addTestDevice("5F4C49C9E2C4215CB641ED2747826010")
                .addTestDevice("FEE2D0C3A66D29F93520BB7A404111D9")
                .addTestDevice("204BF06F3EBB8268C36C5DA0885B4F0E")
                .addKeyword("travel").addKeyword("maps").addKeyword("navigation")
                .addKeyword("flights").addKeyword("hotels").addKeyword("guide").addKeyword("trip")
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }
}
