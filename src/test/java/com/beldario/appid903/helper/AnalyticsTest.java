/*
 * Checks that allowing analytics in the settings takes effect on the next launch. The settings
 * click sets the Prefs flag, and a launcher intent starts the splash, which finishes and opens the
 * map. The test content server then records the install event. The list of recorded posts is taken
 * before the splash starts, so requests from the launch land in it.
 */
package com.beldario.appid903.helper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.beldario.appid903.R;
import com.beldario.appid903.activities.SearchGlActivity;
import com.beldario.appid903.activities.SplashActivity;
import com.beldario.appid903.preferences.SettingsActivity;
import com.beldario.appid903.testutil.Host;
import com.beldario.appid903.testutil.TestContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * Analytics allowed in the settings: the next start sets up Flurry (the real SDK) and goes on to
 * the map, whose statistics reach the content server.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void allowedAnalyticsStartWithTheApp() throws Exception {
        Host.installCity();
        Application app = RuntimeEnvironment.getApplication();
        List<String> stats = TestContentServer.start(app).getStatsPosts();
        Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.settings_analytics).performClick();
        assertTrue(Prefs.isCanSendAnalytics());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Waits until the splash finishes, which happens after it hands over to the next screen.
        Host.settle(splash::isFinishing);
        assertTrue(Host.nextScreen() instanceof SearchGlActivity);
        // The install event names the device UUID from Prefs, the language and the version.
        String install = "/api/installevent?id=" + Prefs.getUUID() + "&lang=en&v=1.84";
        // Posts arrive after a delay, so this waits for a matching one before its parameters are
        // checked.
        Host.settle(() -> stats.stream().anyMatch(post -> post.startsWith(install)));
        // The '&' on both sides of appId=903 proves it is a whole middle parameter and not the
        // prefix of a longer value.
        assertTrue(stats.stream().anyMatch(post -> post.startsWith(install) && post.contains("&appId=903&")));
    }
}
