/*
 * Opens the map screen through MapScreen and checks the drawer items by firing each item's menu
 * action and reading the activity that Robolectric recorded as started next. The helper pick
 * checks that the item is visible, performs its action, drains the main looper and then pops the
 * next started intent, so each check sees only what that one item started. Items that start
 * nothing are checked by what they leave behind instead: a message in the screen's description, or
 * a fragment added under a tag. The last block turns on activity checking, so an intent that no
 * installed activity can handle is no longer recorded as started.
 */
package com.beldario.appid903.activities;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.NavigationView;
import android.view.Menu;

import com.beldario.appid903.AboutActivity;
import com.beldario.appid903.R;
import com.beldario.appid903.binder_module.NewBindActivity;
import com.beldario.appid903.preferences.SettingsActivity;
import com.beldario.appid903.testutil.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each item of the map screen's drawer does what its code says. */
@RunWith(RobolectricTestRunner.class)
public class NavDrawerActivityTest {

    @Test
    public void drawerItems() throws Exception {
        SearchGlActivity screen = MapScreen.open();
        Application app = RuntimeEnvironment.getApplication();
        // The drawer's menu is taken from the NavigationView inside the screen, and pick fires its
        // items by id.
        Menu menu = ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu();

        // Each pick consumes the next started intent, so an intent left over by an item would be
        // read by the following pick.
        assertEquals(AboutActivity.class.getName(), pick(screen, menu, R.id.nav_about).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), pick(screen, menu, R.id.nav_settings).getComponent().getClassName());
        Intent mail = pick(screen, menu, R.id.nav_support);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The support mail's subject ends with the bracketed app number.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("[903]"));
        assertEquals("Jūrmala", menu.findItem(R.id.closest_city_1).getTitle().toString());
        // The first nearby city entry opens the store page of the package com.beldario.appid904,
        // with query parameters after the id.
        assertTrue(pick(screen, menu, R.id.closest_city_1).getDataString().startsWith("market://details?id=com.beldario.appid904&"));
        assertEquals(NewBindActivity.class.getName(), pick(screen, menu, R.id.closest_city_more).getComponent().getClassName());
        assertTrue(pick(screen, menu, R.id.nav_hotels).getDataString().startsWith("market://details?id=com.inicall.myhotels&"));
        // The update item is an action view whose button starts the store, so the click goes to
        // the button and the intent is read directly; pick would perform the item's action
        // instead.
        menu.findItem(R.id.nav_update_2).getActionView().findViewById(R.id.drawer_update_2_button).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("market://details?id=com.beldario.cityguides&"));

        // With no known position, saving the location starts nothing and shows the not-found
        // message, which appears in the Host.describe text.
        pick(screen, menu, R.id.nav_save_location);
        assertTrue(Host.describe(screen).contains(screen.getString(R.string.map_my_position_not_found)));
        // Premium starts no activity; it adds the fragment tagged pro_fragment to the screen
        // instead.
        assertNull(pick(screen, menu, R.id.nav_premium));
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("pro_fragment"));

        // Support with no mail app installed does not crash; with one it goes to that app.
        shadowOf(app).checkActivities(true);
        // With checkActivities on, an intent that no activity resolves is not recorded, so pick
        // returns null and the screen keeps running.
        assertNull(pick(screen, menu, R.id.nav_support));
        // A compose activity that accepts ACTION_SEND with text/plain is registered, so the
        // support intent can resolve to it.
        ComponentName gmail = new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
        IntentFilter plainText = new IntentFilter(Intent.ACTION_SEND);
        plainText.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gmail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gmail, plainText);
        // The support intent comes back aimed at the registered component itself.
        assertEquals(gmail, pick(screen, menu, R.id.nav_support).getComponent());
    }

    /** Picks the drawer item, which must be shown, and returns the screen it starts (or null). */
    private static Intent pick(SearchGlActivity screen, Menu menu, int item) {
        // A hidden item could not be tapped by a user, so the test fails early instead of firing
        // its action.
        assertTrue(menu.findItem(item).isVisible());
        menu.performIdentifierAction(item, 0);
        // Idling the main looper runs work the item's handler posted, so a start made from that
        // work is recorded before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so each call sees only later
        // starts and gives null when nothing was started.
        return shadowOf(screen.getApplication()).getNextStartedActivity();
    }
}
