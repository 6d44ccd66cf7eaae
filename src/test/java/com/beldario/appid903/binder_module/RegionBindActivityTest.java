/*
 * Drives both change-city screens, RegionBindActivity and NewBindActivity, on the host's prepared
 * data and checks where a tapped city leads. A fake launcher activity is registered for one city's
 * package, so tapping that city opens the installed app. A city without a registered app falls
 * back to a store intent that carries referrer parameters. tap waits for the list to fill, checks
 * the rendered text, and then finds the row by its label.
 */
package com.beldario.appid903.binder_module;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.beldario.appid903.R;
import com.beldario.appid903.testutil.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegionBindActivityTest {

    /**
     * Both change-city screens list the cities of the relations API by country; a tap opens
     * the chosen city's app when it is installed, else its store listing.
     */
    @Test
    public void tapOnACityOpensItsAppOrItsStoreListing() throws Exception {
        Application app = Host.prepare();
        ComponentName sigulda = new ComponentName("com.beldario.appid905", "com.beldario.appid905.Launcher");
        // The component plus a MAIN/LAUNCHER filter makes the package manager report the Sigulda
        // app as installed and launchable.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(sigulda);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(sigulda, launcher);

        tap(Robolectric.buildActivity(RegionBindActivity.class).setup().get(), "Jūrmala");
        // The referrer is URL-encoded: %3D is '=' and %26 is '&', so it decodes to
        // utm_source=myapps&utm_medium=binder&utm_term=list.
        assertEquals("market://details?id=com.beldario.appid904&referrer=utm_source%3Dmyapps%26utm_medium%3Dbinder"
                + "%26utm_term%3Dlist", shadowOf(app).getNextStartedActivity().getDataString());

        tap(Robolectric.buildActivity(NewBindActivity.class).setup().get(), "Sigulda");
        assertEquals(sigulda, shadowOf(app).getNextStartedActivity().getComponent());
    }

    /** Waits for the list, checks what it shows, and taps the row of city. */
    private static void tap(Activity screen, String city) throws Exception {
        ExpandableListView list = screen.findViewById(R.id.region_bind_list);
        // Polls until the adapter holds at least one country group, because the list fills after
        // the screen is set up.
        assertTrue(Host.settle(() -> list.getExpandableListAdapter().getGroupCount() > 0));
        assertTrue(Host.describe(screen).contains("Latvia, Riga, Jūrmala, Sigulda, Estonia, Lithuania"));
        for (int i = 0; i < list.getCount(); i++) {
            // getChildAt takes an index relative to the first visible row, so the offset turns
            // adapter position i into a child index.
            View row = list.getChildAt(i - list.getFirstVisiblePosition());
            if (city.equals(((TextView) row.findViewById(R.id.standart_listview_item_text)).getText().toString())) {
                // Passes the adapter position and id, which is what the screen's item listener
                // receives.
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        // Reached only when no row carries the city's label.
        throw new AssertionError(city + " not shown");
    }
}
