/*
 * Opens the about screen and checks its action bar title. It then long-presses one text twice: the
 * first press turns spoken turn hints on and the second turns them off, each with its own toast.
 * Finally the Up item finishes the screen.
 */
package com.beldario.appid903;

import android.view.MenuItem;
import android.widget.TextView;

import com.beldario.appid903.helper.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The about screen and its hidden switch for spoken turn hints. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void longPressTogglesTurnHints() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView text = about.findViewById(R.id.textView17);
        assertEquals("About", about.getSupportActionBar().getTitle().toString());

        // The first press is expected to turn hints on, so the stored flag must be off when the
        // test starts.
        text.performLongClick();
        assertTrue(Prefs.isTurnEnabled());
        assertEquals("Turn hints enabled", ShadowToast.getTextOfLatestToast());
        text.performLongClick();
        assertFalse(Prefs.isTurnEnabled());
        assertEquals("Turn hints disabled", ShadowToast.getTextOfLatestToast());

        // Home is the id that the action bar's Up arrow sends.
        MenuItem up = new RoboMenuItem(android.R.id.home);
        about.onOptionsItemSelected(up);
        assertTrue(about.isFinishing());
    }
}
