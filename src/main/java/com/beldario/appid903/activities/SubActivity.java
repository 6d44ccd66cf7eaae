/*
 * Base for secondary screens. It sets up preferences and analytics, titles and colours the support
 * action bar, and shows an interstitial ad on a counted schedule. onCreate calls setTag, then
 * increments the shared "sub_activity_counter" and steps "ads_counter" through 1 to 5. On the step
 * that reads 5, when ads are enabled and offline map access is 0, it loads an interstitial that
 * shows itself once loaded. Load failures are reported through sendEvent to Flurry. Subclasses
 * supply setTag and setActionBarTitle.
 */
package com.beldario.appid903.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.beldario.appid903.callbacks.EventTracker;
import com.beldario.appid903.j.ColorsManager;
import com.beldario.appid903.helper.AdmobUtil;
import com.beldario.appid903.helper.FirebaseUtil;
import com.beldario.appid903.helper.FlurryUtil;
import com.beldario.appid903.helper.MyPreferencesManager;
import com.beldario.appid903.helper.Settings;
import com.beldario.appid903.helper.SubInterface;

import java.util.HashMap;
import java.util.Map;

public abstract class SubActivity extends AppCompatActivity implements EventTracker, SubInterface {

    final String LOG_TAG = "SubActivity";

    private int adsCounter;

    /**
     * Created only on the step where the ad counter reads 5. displayInterstitial is called only
     * from this ad's own load listener.
     */
    private InterstitialAd interstitial;

    private int activityCounter = 0;

    private int isNeedAskRateApp;

    private FirebaseUtil firebaseUtil;

    private String tempAdmobNumber = "ca-app-pub-0000000000000000/0000000001";

    private String admobNumberForSingleGuide = "ca-app-pub-0000000000000000/0000000002";


    public MyPreferencesManager myPreferencesManager;

    public String TAG = "SubActivity";

    private HashMap<Integer, Object> otherCities = new HashMap<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        firebaseUtil = new FirebaseUtil();

        myPreferencesManager = new MyPreferencesManager(this);

        setTag();

        String isShowAds = myPreferencesManager.loadStringPreferences("is_show_ads");
        String admobNumber = myPreferencesManager.loadStringPreferences("admob_number");
        int isOfflineMapAccess = myPreferencesManager.loadIntPreferences("offline_map_access");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                Intent data = getIntent();
                // A "title" extra on the starting Intent wins; without it, the subclass's
                // setActionBarTitle supplies the title.
                String activityTitle = data.getStringExtra("title");
                if (activityTitle != null) {
                    actionBar.setTitle(activityTitle);
                } else {
                    setActionBarTitle();
                }
            }
        }

        activityCounter = myPreferencesManager.loadIntPreferences("sub_activity_counter");
        isNeedAskRateApp = myPreferencesManager.loadIntPreferences("is_need_ask_rate_app");

        activityCounter++;

        myPreferencesManager.saveIntPreferences("sub_activity_counter", activityCounter);

        adsCounter = myPreferencesManager.loadIntPreferences("ads_counter");

        // A stored 0 is treated as 1.
        if (adsCounter == 0) {
            adsCounter = 1;
        }

        // Example: the first creation reads 0, treats it as 1 and saves 2. Later creations save 3,
        // 4 and 5. The fifth creation reads 5, may load an ad and saves 1, so an ad is tried on
        // every fifth creation.
        if (adsCounter == 5) {
            // Only the string "1" enables ads. The counter resets to 1 even when ads are disabled,
            // so the cycle keeps running.
            if (isShowAds.equals("1") && isOfflineMapAccess == 0) {
                Log.d(LOG_TAG, "\u041f\u043e\u043a\u0430\u0437 \u0440\u0435\u043a\u043b\u0430\u043c\u044b \u0432\u043a\u043b\u044e\u0447\u0435\u043d");
                interstitial = new InterstitialAd(SubActivity.this);
                interstitial.setAdUnitId(admobNumber);
                AdRequest adRequest = AdmobUtil.getRequest();
                interstitial.loadAd(adRequest);
                // Shows the ad as soon as it loads. On failure it reports the app id and error
                // code under the "errors" category.
                interstitial.setAdListener(new AdListener(){
                    @Override
                    public void onAdLoaded(){
                        displayInterstitial();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        String appId = new Settings().getAppId(SubActivity.this);
                        sendEvent("errors", "ad main", appId + ": " + errorCode);
                    }

                });
            }

            adsCounter = 1;

        } else {
            adsCounter++;
        }
        myPreferencesManager.saveIntPreferences("ads_counter", adsCounter);
    }

    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    public abstract void setTag();

    @Override
    public void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final ActionBar actionbar = getSupportActionBar();
            if (actionbar != null) {
                ColorsManager cm 	 = new ColorsManager(this);
                // The bar is recoloured from ColorsManager's title colour on every resume.
                int color =  cm.getTitleColor();
                actionbar.setBackgroundDrawable(new ColorDrawable(color));

                actionbar.setDisplayHomeAsUpEnabled(true);

            }
        }

    }

    //	 Activities extending this class are responsible for setting the Title
    @Override
    public abstract void setActionBarTitle();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home/up button finishes the activity.
            case android.R.id.home:
                Log.d(LOG_TAG, "home click");
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void loadLeftMenu() {
    }

    @Override
    public void sendEvent(String category, String action, String value) {
        // A null or empty value becomes "load". The event carries a single pair mapping the action
        // to the value.
        if (value == null || value.isEmpty()) {
            value = "load";
        }
        final Map<String, String> params = new HashMap<>();
        params.put(action, value);

        // Posted to the UI thread, so sendEvent can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryUtil.logEvent(category, params);
            }
        });

    }

    @Override
    public void sendFirebaseEvent(String name) {
        firebaseUtil.logEvent(name, new Bundle());
    }

    public void sendEvent(String category, String action) {
        // Passes null, which sendEvent turns into "load".
        sendEvent(category, action, null);
    }


}
