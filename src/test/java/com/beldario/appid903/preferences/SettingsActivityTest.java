/*
 * Exercises the settings screen of an installed city through real clicks and checks the
 * preferences each click stores. open() builds a fresh, fully set-up screen each time a test needs
 * the state re-read. clickForDialog() clicks a view and returns the latest alert dialog's message.
 * Each item below is found by its view id.
 */
package com.beldario.appid903.preferences;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Spinner;

import com.beldario.appid903.R;
import com.beldario.appid903.activities.SplashActivity;
import com.beldario.appid903.helper.MyPreferencesManager;
import com.beldario.appid903.helper.Prefs;
import com.beldario.appid903.search.MapStyles;
import com.beldario.appid903.start.StartActivity;
import com.beldario.appid903.testutil.Host;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen of the installed sample city: each item changes what it names, the database
 * block starts its update, the storage block follows the cards, and the language restarts the app.
 * (The map block's download, update and delete: menu/DownloadButtonTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * This assumes the click opened an alert dialog; the latest one is the one read.
     */
    private static String clickForDialog(SettingsActivity settings, int id) {
        settings.findViewById(id).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void itemsSaveTheirSettings() throws Exception {
        Host.installCity();
        Application app = RuntimeEnvironment.getApplication();
        SettingsActivity settings = open();
        // A permission request that is interrupted comes back with empty results: the screen stays.
        settings.onRequestPermissionsResult(112, new String[0], new int[0]);
        // Both request codes, given empty permission and result arrays, must leave the screen
        // open.
        settings.onRequestPermissionsResult(113, new String[0], new int[0]);
        assertFalse(settings.isFinishing());

        String map = clickForDialog(settings, R.id.settings_offline_map_info);
        // Each line ends in a word, two digits and four digits: the device's version first, then
        // the server's after a newline.
        assertTrue(map, map.matches("Map version \\(Device\\): \\w+ \\d\\d \\d{4}\nMap version \\(Server\\): \\w+ \\d\\d \\d{4}"));
        String db = clickForDialog(settings, R.id.settings_db_info);
        assertTrue(db, db.matches("DB version \\(Device\\): \\w+ \\d\\d \\d{4}\nDB version \\(Server\\): \\w+ \\d\\d \\d{4}"));

        settings.findViewById(R.id.settings_mil).performClick();
        assertTrue(Prefs.isMiles());
        settings.findViewById(R.id.settings_tailor_ads).performClick();
        assertTrue(Prefs.isTailorAds());
        // The one-slot array lets the anonymous listener hand its status back to the test body.
        ConsentStatus[] consent = new ConsentStatus[1];
        ConsentInformation.getInstance(app).requestConsentInfoUpdate(null, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus status) {
                consent[0] = status;
            }

            @Override
            public void onFailedToUpdateConsentInfo(String reason) {
            }
        });
        // Host.settle waits for the listener, since the update answers asynchronously. With
        // tailored ads turned on, it must report PERSONALIZED.
        Host.settle(() -> consent[0] != null);
        assertEquals(ConsentStatus.PERSONALIZED, consent[0]);
        settings.findViewById(R.id.settings_analytics).performClick();
        // The first click sets the consent status to 1 and allows sending. The second click turns
        // sending off again.
        assertEquals(1, Prefs.getAnalyticsConsentStatus());
        assertTrue(Prefs.isCanSendAnalytics());
        settings.findViewById(R.id.settings_analytics).performClick();
        assertFalse(Prefs.isCanSendAnalytics());

        // The detail level: the chosen style is kept and the screen closes for the map to redraw.
        settings.findViewById(R.id.settings_detail).performClick();
        // Item 2 is the chosen detail level, stored under saved_map_style_level.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(2, new MyPreferencesManager(app).loadIntPreferences("saved_map_style_level"));
        assertTrue(settings.isFinishing());
        // Auto on a weak device takes the server's level, 2 being the high style.
        Prefs.setDevicePower(false);
        new MyPreferencesManager(app).saveIntPreferences("style_level", 2);
        settings = open();
        settings.findViewById(R.id.settings_detail).performClick();
        // Item 0 is Auto. With the device marked weak and the server level at 2, the style becomes
        // "high0.10".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("high0.10", MapStyles.currentStyle());

        // The language: saved, and the app starts again from its launcher.
        settings = open();
        ((Spinner) settings.findViewById(R.id.settings_langs_spinner)).setSelection(2);
        // The screen finishes after the selection is handled, so the test waits for isFinishing
        // before reading the preference.
        Host.settle(settings::isFinishing);
        assertEquals("de", new MyPreferencesManager(app).loadStringPreferences("user_lang_pref"));
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        settings = open();
        settings.findViewById(R.id.settings_open_close).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void databaseUpdateAndSdCardOffer() throws Exception {
        Host.installCity();
        Application app = RuntimeEnvironment.getApplication();
        // A server build date stored under the city's key makes the screen show the database alert
        // when it opens.
        new MyPreferencesManager(app).saveStringPreferences("db_build_date_server_903", "1717300000");
        SettingsActivity settings = open();
        assertTrue(settings.findViewById(R.id.settings_db_build_alert).isShown());

        settings.findViewById(R.id.settings_update_db).performClick();
        // The update click sets the flag to 1 and sends the app back through StartActivity.
        assertEquals(1, new MyPreferencesManager(app).loadIntPreferences("is_db_need_update"));
        assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A card is put in: the storage block appears and offers the full version.
        assertFalse(settings.findViewById(R.id.settings_sd_container).isShown());
        File card = app.getExternalFilesDir(null);
        // The app's own external files folder is marked removable, and its mount is broadcast to
        // look like a card. The storage block appears only after that broadcast is handled.
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
        Host.settle(() -> settings.findViewById(R.id.settings_sd_container).isShown());
        assertTrue(settings.findViewById(R.id.settings_sd_container).isShown());
        String offer = clickForDialog(settings, R.id.settings_copy_to_db);
        assertEquals("Change storage is possible only in the full version. Update for free?", offer);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] store = new Intent[1];
        Host.settle(() -> (store[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The store link carries the campaign term URL-encoded, with %3D standing for '='.
        assertTrue(store[0].getData().toString().contains("utm_term%3Dcopy_to_sd"));

        // The maps were kept on a volume that is not mounted now: the screen opens on the phone's storage.
        new MyPreferencesManager(app).saveStringPreferences("maps_storage", card.getAbsolutePath());
        // With the saved volume's state unknown, the map button still reads remove on the phone's
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        assertEquals(settings.getString(R.string.wiki_remove), open().vectorButton.getText().toString());
    }
}
