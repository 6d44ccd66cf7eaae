/*
 * Adds one of two pop-ups over the map screen. SetMarkFragment appears on every seventh counted
 * start while the rating question is unanswered, and PopUpFragment appears otherwise. onCreate
 * builds both fragments and bumps the shared "sub_activity_counter" preference. onResume schedules
 * showPopUpIfNeeded 500 ms later, which adds the chosen fragment to map_frame_container on the
 * back stack. The isPopUpOpened flag keeps a second pop-up from being added. The closing paths
 * refresh the network state, clear the map controls' download flag when the map file exists, and
 * pop the back stack.
 */
package com.beldario.appid903.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.beldario.appid903.R;
import com.beldario.appid903.callbacks.SettingsListener;
import com.beldario.appid903.callbacks.ShareListener;
import com.beldario.appid903.fragments.PopUpFragment;
import com.beldario.appid903.fragments.SetMarkFragment;

import java.io.File;

public abstract class AppConstants extends NavDrawerActivity implements SettingsListener, ShareListener {
    private SetMarkFragment setMarkFragment;
    private Fragment popUpFragment;
    /**
     * Persisted under "sub_activity_counter", which SubActivity also increments, so both kinds
     * of screen feed the same count.
     */
    private int subActivityCounter;
    /**
     * Stays 0 until sendFeedback or rateInStore saves 1; only 0 allows the SetMarkFragment branch.
     */
    private int isNeedAskRateApp;
    public static String popUpDontShowKey = "is_pop_up_dont_show";
    protected boolean isPopUpOpened = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMarkFragment = SetMarkFragment.newInstance(titleColor);
        popUpFragment = PopUpFragment.newInstance(titleColor);

        subActivityCounter = preferences.loadIntPreferences("sub_activity_counter");
        isNeedAskRateApp = preferences.loadIntPreferences("is_need_ask_rate_app");

        // Incremented on every onCreate, including recreation after a configuration change.
        subActivityCounter++;
        preferences.saveIntPreferences("sub_activity_counter", subActivityCounter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("PopUpActivity", "onResume");
        // A suppressed pop-up is marked as already opened, which blocks both pop-ups in
        // showPopUpIfNeeded.
        if (hasMapPosition()) {
            isPopUpOpened = true;
        }
        // The Runnable still runs if the activity pauses within the 500 ms, so its checks are made
        // at that later time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showPopUpIfNeeded();
            }
        }, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A visible PopUpFragment is dismissed on pause through closePopUp(false), which pops the
        // back stack without logging popup_close.
        if(popUpFragment != null && popUpFragment.isVisible()) {
            closePopUp(false);
        }
    }

    private void showPopUpIfNeeded() {
        if (!isPopUpOpened && !isFinishing() && isOfflineMapExists()) {
            // Every seventh opening asks for a rating until the user has answered
            if (isNeedAskRateApp == 0 && subActivityCounter % 7 == 0 && helper.isInternetAvailable() && controlsView.isLoaded()) {
                // Example: with the counter at 14, 14 % 7 is 0, so with the question unanswered,
                // internet up and the map loaded this branch runs. At 15 it falls to
                // openPopUpIfAllowed.
                Log.d("PopUpActivity", "openSetMarkFragment");
                openSetMarkFragment();
            } else {
                openPopUpIfAllowed();
            }
        }
    }

    private void openPopUpIfAllowed() {
        Log.d("PopUpActivity", "showPopUpActivity");
        boolean isPopUpDontShow = preferences.loadBooleanPreferences(popUpDontShowKey);

        boolean isInternetAvailable = helper.isInternetAvailable();
        int isOfflineMapAccess = preferences.loadIntPreferences("offline_map_access");
        // Needs no opt-out, no pop-up yet, internet, offline_map_access 0 and the fragment not yet
        // added. The flag is set before adding, so later calls in the same run skip it.
        if (!isPopUpDontShow && !isPopUpOpened && isInternetAvailable && isOfflineMapAccess == 0 &&
                popUpFragment != null && !popUpFragment.isAdded()) {
            isPopUpOpened = true;
            openPopUpFragment();
        }
    }

    private void openSetMarkFragment() {
        analytics.logEvent("openSetMarkFragment", new Bundle());

        // A null or already added fragment is left alone.
        if (setMarkFragment == null || setMarkFragment.isAdded()) {
            return;
        }
        try {
            isPopUpOpened = true;
            controlsView.setPopUpOpened(true);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.map_frame_container, setMarkFragment);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.e("PopUpActivity", "" + e.getMessage());
            closeRatePrompt();
        }
    }

    private void openPopUpFragment() {
        analytics.logEvent("popup_open", new Bundle());

        controlsView.setPopUpOpened(true);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.map_frame_container, popUpFragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void closePopUp(boolean logClose) {
        cleanUpPopUp();

        if (logClose) {
            analytics.logEvent("popup_close", new Bundle());
        }
        fragmentManager.popBackStack();
    }

    /**
     * Same steps as closeRatePrompt but without the back-stack pop.
     */
    private void cleanUpPopUp() {
        resetState();
        File file = new File(getOfflineMapPath());
        if (file.exists()) {
            controlsView.setDownloadRequired(false);
        }
    }

    @Override
    public void onBackPressed() {
        // For a visible PopUpFragment, this logs the close and cleans up; the rest is left to
        // NavDrawerActivity.onBackPressed.
        if(popUpFragment != null && popUpFragment.isVisible()) {
            analytics.logEvent("popup_close", new Bundle());

            cleanUpPopUp();
        }
        super.onBackPressed();
    }

    @Override
    public void closeRatePrompt() {
        resetState();
        File file = new File(getOfflineMapPath());
        if (file.exists()) {
            controlsView.setDownloadRequired(false);
        }
        fragmentManager.popBackStack();
    }

    @Override
    public void sendFeedback() {
        closeRatePrompt();
        preferences.saveIntPreferences("is_need_ask_rate_app", 1);
        sendFeedbackEmail();
    }

    @Override
    public void rateInStore(String packageName) {
        closeRatePrompt();
        preferences.saveIntPreferences("is_need_ask_rate_app", 1);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private void resetState() {
        refreshNetworkState();
    }
}
