/*
 * Drives the pop-ups that the map screen shows over an installed city by setting stored
 * preferences before each start. One test records six earlier starts so the rate prompt appears,
 * taps five stars, and checks the stored flag and the store link that is started. The other test
 * empties both server item lists so the built-in premium offer shows, ticks its box, buys, and
 * checks that the next start shows no pop-up.
 */
package com.beldario.appid903.activities;

import android.app.Application;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid903.R;
import com.beldario.appid903.helper.MyPreferencesManager;
import com.beldario.appid903.testutil.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pop-ups over the map screen: the rate prompt on every seventh start, else the promo pop-up. */
@RunWith(RobolectricTestRunner.class)
public class AppConstantsTest {

    /**
     * Builds and fully sets up a new map screen, so each call counts as a new start.
     */
    private static SearchGlActivity startMap() {
        return Robolectric.buildActivity(SearchGlActivity.class).setup().get();
    }

    @Test
    public void seventhStartAsksForARating() throws Exception {
        Host.installCity();
        Application app = RuntimeEnvironment.getApplication();
        MyPreferencesManager prefs = new MyPreferencesManager(app);
        // Six starts are already counted, which makes this one the seventh, the start that asks
        // for a rating.
        prefs.saveIntPreferences("sub_activity_counter", 6);
        SearchGlActivity map = startMap();
        Host.settle(() -> map.findViewById(R.id.set_mark_5) != null);
        TextView fiveStars = map.findViewById(R.id.set_mark_5);
        assertTrue(fiveStars.getText().toString().startsWith("5 stars"));

        fiveStars.performClick();
        Host.settle(() -> map.findViewById(R.id.set_mark_5) == null);
        assertNull(map.findViewById(R.id.set_mark_5));
        // After a rating the stored flag reads 1, and the store page of this package is the next
        // activity started.
        assertEquals(1, prefs.loadIntPreferences("is_need_ask_rate_app"));
        assertEquals("market://details?id=com.beldario.appid903", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void promoPopUpOpensPremiumAndCanBeTurnedOff() throws Exception {
        Host.installCity();
        MyPreferencesManager prefs = new MyPreferencesManager(RuntimeEnvironment.getApplication());
        // No server items: the built-in premium offer is the one shown.
        prefs.saveStringPreferences("pop_up_items", "[]");
        prefs.saveStringPreferences("pop_game_items", "[]");
        SearchGlActivity map = startMap();
        Host.settle(() -> map.findViewById(R.id.new_popup_button) != null);
        assertEquals("Buy the full version? You get no ads, offline search and offline routing.",
                ((TextView) map.findViewById(R.id.new_popup_text)).getText().toString());

        // The box is ticked before buying so that later starts skip the pop-up, as the last
        // assertion checks.
        map.findViewById(R.id.new_popup_chk).performClick();
        Button buy = map.findViewById(R.id.new_popup_button);
        assertEquals("Buy", buy.getText().toString());
        buy.performClick();
        Host.settle(() -> map.findViewById(R.id.premium_view_pager) != null);
        assertNull(map.findViewById(R.id.new_popup_button));
        assertEquals(3, ((ViewPager) map.findViewById(R.id.premium_view_pager)).getCurrentItem());

        SearchGlActivity next = startMap();
        // One second of main-looper time gives a pop-up the chance to appear before the check that
        // none did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(next.findViewById(R.id.new_popup_button));
    }
}
