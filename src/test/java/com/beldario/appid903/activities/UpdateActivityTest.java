/*
 * Sets up the update prompt and taps its three buttons, checking the intent each one starts and
 * whether the prompt finishes. Renew starts the store listing with a notification referrer, sets
 * renew_clicked_pref in the default shared preferences and leaves the prompt open. Open starts
 * SplashActivity and finishes; close finishes and starts nothing. Close is tapped on a freshly
 * set-up prompt, because open has already finished the first one.
 */
package com.beldario.appid903.activities;

import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceManager;

import com.beldario.appid903.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    /** Renew opens the all-in-one app's store listing, open restarts the app, close leaves. */
    @Test
    public void renewOpensTheStoreOpenRestartsTheAppCloseLeaves() {
        Application app = RuntimeEnvironment.getApplication();
        Activity prompt = Robolectric.setupActivity(UpdateActivity.class);
        prompt.findViewById(R.id.update_button).performClick();
        // This is the same listing the launcher opens, but with utm_term set to notification.
        assertEquals("market://details?id=com.beldario.cityguides&referrer=utm_source%3Dmyapps%26utm_medium%3Dallinone"
                + "%26utm_term%3Dnotification", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("renew_clicked_pref", false));
        // Renew leaves the prompt open, so the user can still choose open or close.
        assertFalse(prompt.isFinishing());

        prompt.findViewById(R.id.update_open).performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prompt.isFinishing());

        prompt = Robolectric.setupActivity(UpdateActivity.class);
        prompt.findViewById(R.id.update_close).performClick();
        assertTrue(prompt.isFinishing());
        // null means close started no activity at all.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
