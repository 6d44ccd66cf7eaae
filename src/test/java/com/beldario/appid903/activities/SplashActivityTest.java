/*
 * Passes view links to the launcher screen after Host.installCity and checks where each one leads
 * once that screen finishes. launch builds SplashActivity with an explicit ACTION_VIEW intent and
 * waits until it is finishing. A geo link inside the city must reach the map screen centred at the
 * link's point, read through the MapView in its view tree; a map link outside the city must start
 * the store listing with a referrer.
 */
package com.beldario.appid903.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.beldario.appid903.testutil.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.core.MapPosition;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** A geo: link inside the city opens the map centred on it, one outside the city opens the store. */
    @Test
    public void deepLinkOpensTheMapInsideTheCityAndTheStoreOutside() throws Exception {
        Host.installCity();
        Application app = RuntimeEnvironment.getApplication();

        // The geo link gives latitude and longitude, with z setting the zoom level.
        launch(app, "geo:56.9515,24.1133?z=16");
        Activity map = Host.nextScreen();
        assertTrue(map instanceof SearchGlActivity);
        // Host.find searches the map screen's view tree for its MapView to read the map position.
        MapPosition position = Host.find(map.getWindow().getDecorView(), MapView.class).map().getMapPosition();
        assertEquals(56.9515, position.getLatitude(), 1e-6);
        assertEquals(24.1133, position.getLongitude(), 1e-6);
        assertEquals(16, position.getZoomLevel());

        // These coordinates lie outside the city, so the launcher sends the user to the store
        // instead of the map.
        launch(app, "http://maps.google.com/55.7558,37.6173");
        Intent store = shadowOf(app).getNextStartedActivity();
        // The referrer is URL-encoded, and its utm_term is splash.
        assertEquals("market://details?id=com.beldario.cityguides&referrer=utm_source%3Dmyapps%26utm_medium%3Dallinone"
                + "%26utm_term%3Dsplash", store.getDataString());
    }

    /** Opens the link with the launcher screen, as the system does, and lets it go on. */
    private static void launch(Application app, String link) throws Exception {
        // setClass makes the view intent explicit, so it goes to SplashActivity just as a launch
        // from the system would.
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, SplashActivity.class)).setup().get();
        // Finishing shows that the launcher has handed the link on to the next screen.
        assertTrue(Host.settle(splash::isFinishing));
    }
}
