/*
 * Checks the free-trial gate of the paid offline features in three ways: it presses the route
 * button on a freshly built map screen with the try counter preset, it creates an alert file in
 * the app's folder before start, and it calls PromoEligibility directly with different
 * preferences. The tests share state through saved preferences and the static trialDialogShown
 * flag. endProcess resets that flag after each test, and startMap resets it before each build, so
 * every start behaves like a new process. pressRoute reports which Pro page opened, or -1 when the
 * route panel opened instead.
 */
package com.beldario.appid903.billing;

import android.app.Application;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.beldario.appid903.R;
import com.beldario.appid903.activities.BaseMapActivity;
import com.beldario.appid903.activities.SearchGlActivity;
import com.beldario.appid903.fragments.GetDirectionsFragment;
import com.beldario.appid903.helper.Helper;
import com.beldario.appid903.helper.LangHelper;
import com.beldario.appid903.helper.MyPreferencesManager;
import com.beldario.appid903.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The trial of the paid city guide: five free tries of the offline features, then the Pro screen;
 * the alert file ends the trial at once.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoEligibilityTest {

    /**
     * Preference key for the number of free tries used; the tests preset it and read it back
     * through MyPreferencesManager.
     */
    private static final String COUNTER = "offline_map_show_calculate_counter";

    /** The app's process ends: its trial dialog, shown once per process, may show again. */
    @After
    public void endProcess() {
        // Set by reflection because the flag is a private static field; left true, a later start
        // in the same JVM would skip the trial dialog.
        ReflectionHelpers.setStaticField(BaseMapActivity.class, "trialDialogShown", false);
    }

    /** A new start of the app on the map screen. */
    private SearchGlActivity startMap() {
        // Reset here too, so the second start inside one test can show the dialog again.
        endProcess();
        return Robolectric.buildActivity(SearchGlActivity.class).setup().get();
    }

    /** The route button is pressed; returns the page of the Pro screen it led to, or -1. */
    private int pressRoute(SearchGlActivity map) throws Exception {
        map.findViewById(R.id.open_gl_circle).performClick();
        // Waits for either outcome, the Pro pager or the directions fragment, because the click's
        // result does not appear at once.
        Host.settle(() -> map.findViewById(R.id.premium_view_pager) != null || routePanelOpen(map));
        ViewPager pro = map.findViewById(R.id.premium_view_pager);
        // -1 means no Pro pager was found, so the route panel opened instead.
        return pro == null ? -1 : pro.getCurrentItem();
    }

    /**
     * True when any fragment attached to the activity is a GetDirectionsFragment, which is how the
     * tests tell that the route panel is open.
     */
    private boolean routePanelOpen(SearchGlActivity map) {
        for (Fragment fragment : map.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof GetDirectionsFragment) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void triesCountToTheBlock() throws Exception {
        Host.installCity();
        MyPreferencesManager prefs = new MyPreferencesManager(RuntimeEnvironment.getApplication());
        // Four tries used: this start still lets the route through, and the button label shows one
        // try left.
        prefs.saveIntPreferences(COUNTER, 4);
        SearchGlActivity map = startMap();
        assertEquals(-1, pressRoute(map));
        assertTrue(routePanelOpen(map));
        Button tryFree = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Try for free (1)", tryFree.getText().toString());
        // Using the last try raises the saved counter from 4 to 5 and toasts that none are left.
        tryFree.performClick();
        Host.settle(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("You have 0 free tries left.", ShadowToast.getTextOfLatestToast());
        assertEquals(5, prefs.loadIntPreferences(COUNTER));

        // With the counter at 5, the next start blocks the route and lands on Pro page 1.
        SearchGlActivity next = startMap();
        assertEquals(1, pressRoute(next));
        assertFalse(routePanelOpen(next));
    }

    @Test
    public void alertFileEndsTheTrial() throws Exception {
        Host.installCity();
        Application app = RuntimeEnvironment.getApplication();
        // createNewFile returns false if the file already exists, so this also checks that the
        // folder started without it.
        assertTrue(new File(new Helper(app).getMobotexFolder(), "alert_903").createNewFile());
        SearchGlActivity map = startMap();
        assertEquals(1, pressRoute(map));
        assertFalse(routePanelOpen(map));
        // Once the alert file exists, no trial dialog appears at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void onlyPaidGuidesInOtherLanguagesHaveATrial() throws Exception {
        Application app = Host.prepare();
        MyPreferencesManager prefs = new MyPreferencesManager(app);
        // "1" marks the offline map as paid; the "0" set further down turns the trial off.
        prefs.saveStringPreferences("is_offline_map_paid", "1");
        prefs.saveStringPreferences("start_default_languages", "[\"lv\"]");
        PromoEligibility trial = new PromoEligibility();
        assertTrue(trial.isEligibleForPromo(new LangHelper(prefs)));
        prefs.saveIntPreferences(COUNTER, 4);
        // At 4 used tries the promo is not yet due, and at 5 it is, so the block starts after five
        // tries.
        assertFalse(trial.shouldShowPromo(app, prefs, new LangHelper(prefs)));
        prefs.saveIntPreferences(COUNTER, 5);
        assertTrue(trial.shouldShowPromo(app, prefs, new LangHelper(prefs)));

        prefs.saveStringPreferences("start_default_languages", "[\"lv\",\"en\"]");
        // Adding en to the default languages makes shouldShowPromo false, even with the counter at
        // 5.
        assertFalse(trial.shouldShowPromo(app, prefs, new LangHelper(prefs)));
        prefs.saveStringPreferences("start_default_languages", "[\"lv\"]");
        prefs.saveStringPreferences("is_offline_map_paid", "0");
        assertFalse(trial.shouldShowPromo(app, prefs, new LangHelper(prefs)));
    }
}
