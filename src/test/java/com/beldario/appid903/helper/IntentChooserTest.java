/*
 * Feeds IntentChooser one keyword at a time, with an argument, and checks which screen or intent
 * it starts from a plain host activity. Fake device apps for web and store links, mail and calls
 * are registered first, so implicit intents have somewhere to resolve. Each table row gives the
 * keyword, its argument or null, and the expected result; the started-intent queue is drained by
 * one intent per keyword. An unknown keyword shows an update dialog and starts nothing, while
 * "search" shows no dialog, and the empty queue at the end shows it started nothing either.
 */
package com.beldario.appid903.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.beldario.appid903.R;
import com.beldario.appid903.binder_module.NewBindActivity;
import com.beldario.appid903.binder_module.RegionBindActivity;
import com.beldario.appid903.preferences.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntentChooserTest {

    /** Each pop-up keyword opens its screen, link, store page, mail or call; an unknown one asks to update. */
    @Test
    public void keywordsOpenWhatTheyName() {
        Activity popUp = Robolectric.setupActivity(Activity.class);
        // the device's browser and store, mail and phone apps
        ShadowPackageManager packages = shadowOf(popUp.getPackageManager());
        // apps[i] lists the data schemes handled by the app that answers actions[i]; the two
        // arrays run in parallel.
        String[][] apps = {{"http", "https", "market"}, {"mailto"}, {"tel"}};
        String[] actions = {Intent.ACTION_VIEW, Intent.ACTION_SENDTO, Intent.ACTION_CALL};
        for (int i = 0; i < apps.length; i++) {
            ComponentName app = new ComponentName("com.example.device", "App" + i);
            IntentFilter filter = new IntentFilter(actions[i]);
            // Implicit intents passed to startActivity carry CATEGORY_DEFAULT and match only
            // filters that declare it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            for (String scheme : apps[i]) {
                filter.addDataScheme(scheme);
            }
            packages.addActivityIfNotPresent(app);
            packages.addIntentFilterForActivity(app, filter);
        }
        // Expected result: the class name for an explicit screen, or the action followed by the
        // data URI; for the chooser, the action of the wrapped intent. In mailto, %40 is the
        // encoded '@'.
        String[][] table = {
                {"apps_relations", null, NewBindActivity.class.getName()},
                {"easy_apps_relations", null, RegionBindActivity.class.getName()},
                {"settings", null, SettingsActivity.class.getName()},
                {"link", "https://www.opera.lv", "android.intent.action.VIEW https://www.opera.lv"},
                {"site", "https://centraltirgus.lv", "android.intent.action.VIEW https://centraltirgus.lv"},
                {"add_company", null, "android.intent.action.VIEW http://partner.example/client/reg"},
                {"review", null, "android.intent.action.VIEW market://details?id=com.beldario.appid903"},
                {"link_to_single_guide", "com.beldario.appid904", "android.intent.action.VIEW market://details?id=com.beldario.appid904"},
                {"contact_us", "info@example.com", "android.intent.action.SENDTO mailto:info%40example.com"},
                {"tel", "+37167000201", "android.intent.action.CALL tel:+37167000201"},
                {"email", "info@example.com", "android.intent.action.CHOOSER android.intent.action.SEND"},
        };
        for (String[] row : table) {
            new IntentChooser(popUp, row[0], row[1], "Pop-up");
            Intent started = shadowOf(popUp).getNextStartedActivity();
            // Explicit intents are judged by class name and implicit ones by action and data. A
            // chooser has no data, so it is judged by the action of the EXTRA_INTENT it wraps.
            String shown = started.getComponent() != null ? started.getComponent().getClassName()
                    : started.getAction() + " " + (started.getData() != null ? started.getDataString()
                    : ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            // The keyword is the failure message, so it names the row that broke.
            assertEquals(row[0], row[2], shown);
        }
        // None of the known keywords opened a dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        new IntentChooser(popUp, "search", null, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        new IntentChooser(popUp, "quiz", null, null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message is the app's start_update_requited string.
        assertEquals(popUp.getString(R.string.start_update_requited), shadowOf(update).getMessage().toString());
        assertNull(shadowOf(popUp).getNextStartedActivity());
    }
}
