/*
 * Counts interstitial requests by the log lines under the InterstitialAd tag, opening one
 * AboutActivity at a time. Ads are switched on through preferences together with an ad unit id:
 * four screens ask for nothing and the fifth logs one request. With ads switched off, five more
 * screens add no request, so the count stays at one.
 */
package com.beldario.appid903.activities;

import android.os.Looper;

import com.beldario.appid903.AboutActivity;
import com.beldario.appid903.helper.MyPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The interstitial that every fifth secondary screen asks the ads SDK for, while ads are on. */
@RunWith(RobolectricTestRunner.class)
public class SubActivityTest {

    /** Opens a secondary screen; returns how many interstitials have been asked for so far. */
    private static int openScreen() {
        // setup takes the screen through create, start and resume; idling the main looper then
        // lets any posted ad work run and log.
        Robolectric.buildActivity(AboutActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The log list builds up over the whole test, so this is the running total and not the
        // count for this one screen.
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }

    @Test
    public void everyFifthScreenAsksForAnInterstitial() {
        MyPreferencesManager prefs = new MyPreferencesManager(RuntimeEnvironment.getApplication());
        prefs.saveStringPreferences("is_show_ads", "1");
        // The ad unit id saved here is the one that the logged request names.
        prefs.saveStringPreferences("admob_number", "ca-app-pub-1/2");
        for (int screen = 1; screen < 5; screen++) {
            assertEquals(0, openScreen());
        }
        assertEquals(1, openScreen());
        // The request names the saved unit and has no fill.
        assertEquals("no fill for ad unit ca-app-pub-1/2", ShadowLog.getLogsForTag("InterstitialAd").get(0).msg);

        // With is_show_ads at 0, none of five further screens adds a log line.
        prefs.saveStringPreferences("is_show_ads", "0");
        for (int screen = 1; screen <= 5; screen++) {
            assertEquals(1, openScreen());
        }
    }
}
