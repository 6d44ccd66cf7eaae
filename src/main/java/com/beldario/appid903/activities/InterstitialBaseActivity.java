package com.beldario.appid903.activities;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.beldario.appid903.helper.AdmobUtil;
import com.beldario.appid903.callbacks.NavigationListener;

/**
 * Base for screens that load one interstitial ad when created, and show it on a navigation
 * callback only when online and already loaded.
 */
public abstract class InterstitialBaseActivity extends GetDirectionsActivity implements NavigationListener {

    public static String bannerTag = "banner_tag";
    public static String hexKey = "YOUR_APP_KEY";
    private InterstitialAd interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapDataManager.setListener(this);

        hasNavigatorFragment();
    }

    /**
     * The ad unit id comes from the saved "admob_number" preference. Only one ad is loaded per
     * activity instance.
     */
    private void hasNavigatorFragment() {
        String admobNumber = preferences.loadStringPreferences("admob_number");
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(admobNumber);

        AdRequest adRequest = AdmobUtil.getRequest();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public void showAd() {
        // Showing is skipped rather than deferred when offline or not yet loaded.
        if (networkChecker.isOnline(this)) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
