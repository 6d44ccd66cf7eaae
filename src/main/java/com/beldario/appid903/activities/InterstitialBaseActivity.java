package com.beldario.appid903.activities;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.beldario.appid903.helper.AdmobUtil;
import com.beldario.appid903.callbacks.NavigationListener;

/**
 * Base for screens that load one interstitial ad when created, and show it on a navigation
 * callback only when ads may be shown, online and already loaded.
 */
public abstract class InterstitialBaseActivity extends GetDirectionsActivity implements NavigationListener {

    public static String bannerTag = "banner_tag";
    public static String hexKey = "YOUR_APP_KEY";
    private InterstitialAd interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapDataManager.setListener(this);

        loadInterstitialAd();
    }

    /**
     * The ad unit id comes from the saved "admob_number" preference. Only one ad is loaded per
     * activity instance.
     */
    private void loadInterstitialAd() {
        String admobNumber = preferences.loadStringPreferences("admob_number");
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(admobNumber);

        AdRequest adRequest = AdmobUtil.getRequest();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public void showAd() {
        // Showing is skipped rather than deferred when ads are off (premium), offline or not yet
        // loaded.
        if (networkChecker.canShowAds(this) && networkChecker.isOnline(this)) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /** Buy on the Pro screen. */
    @Override
    public void showStep(int type) {
        applyMapSetting(type);
    }

    /** Cancel on the Pro screen, or bought. */
    @Override
    public void hideVoiceAlert() {
        controlsView.hideCalculation();
    }

    /** Premium: the drawer shows it. */
    @Override
    public void showBanner() {
        markPremiumPurchased();
    }

    /** Premium: no more ads. */
    @Override
    public void showWarning() {
        refreshNetworkState();
    }

    /** Bought: the purchase is reported. */
    @Override
    public void pauseTracking() {
        mapRequester.reportPaidPurchase(appId);
    }

    @Override
    public void reset() {
        controlsView.refresh();
    }
}
