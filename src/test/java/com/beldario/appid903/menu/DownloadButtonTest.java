/*
 * Drives the settings screen's map button through an update and then a deletion. The label is
 * chosen when a screen is set up, so the test builds one screen with no server map date, which
 * reads remove, and another after a newer date is stored, which reads renew. Confirming renew
 * starts UnZipService, and the test runs that service itself. Confirming the next click removes
 * the map's folder.
 */
package com.beldario.appid903.menu;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.beldario.appid903.R;
import com.beldario.appid903.helper.Helper;
import com.beldario.appid903.helper.Prefs;
import com.beldario.appid903.map_module.UnZipService;
import com.beldario.appid903.preferences.SettingsActivity;
import com.beldario.appid903.testutil.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The offline map updated, then deleted, with the map button of the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadButtonTest {

    @Test
    public void updateThenDelete() throws Exception {
        Host.installCity();
        Application app = RuntimeEnvironment.getApplication();
        Helper helper = new Helper(app);
        File mapFile = new File(helper.getMapPath());
        // A main JSON that names no map date offers no update.
        Prefs.setMapDateFromServer("903", "");
        // This screen read the empty server date during setup, so another screen is built after
        // the date changes.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(settings.getString(R.string.wiki_remove), settings.vectorButton.getText().toString());
        // The server's main JSON names a map two hours newer than the one installed.
        Prefs.setMapDateFromServer("903", String.valueOf(helper.getMapUpdateSeconds() + 7200));
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        DownloadButton button = settings.vectorButton;
        assertEquals(settings.getString(R.string.renew), button.getText().toString());

        button.performClick();
        // The click only opens the dialog, and nothing stands at the map path yet.
        assertFalse(mapFile.exists());
        confirm();
        Intent[] unzip = new Intent[1];
        // Each check stores the next started service in the one-slot array. Only an intent aimed
        // at UnZipService meets the condition.
        assertTrue(Host.settle(() -> (unzip[0] = shadowOf(app).getNextStartedService()) != null
                && new ComponentName(app, UnZipService.class).equals(unzip[0].getComponent())));
        // Robolectric does not run started services on its own, so handleIntent runs the unzip on
        // this thread before the file check.
        Robolectric.buildIntentService(UnZipService.class, unzip[0]).create().handleIntent();
        assertTrue(mapFile.exists());
        assertEquals(settings.getString(R.string.wiki_remove), button.getText().toString());

        button.performClick();
        confirm();
        // Deletion takes the whole folder that holds the map, not just the file.
        assertFalse(mapFile.getParentFile().exists());
        assertEquals(settings.getString(R.string.wiki_download), button.getText().toString());
    }

    /** Answers yes to the dialog the button opened (download without Wi-Fi, delete the map). */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the dialog click posted before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
