/*
 * Starts the test content server, opens the map screen and then the Pro screen through the
 * drawer's premium item, taps Buy, and reads the premium state, the dialogs and the stats posts
 * the server received. In the first test no store is bound: a premium flag set beforehand is
 * cleared, a paidviewads post is sent and Buy ends in a billing error dialog. In the second,
 * PayingStore is bound to the billing service intent: its price shows on the button, Buy starts
 * the purchase under request code 1001, and the result fed back unlocks premium, hides the ads
 * container and posts paidbuyads.
 */
package com.beldario.appid903.billing;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.widget.Button;

import com.android.vending.billing.IInAppBillingService;
import com.beldario.appid903.R;
import com.beldario.appid903.activities.SearchGlActivity;
import com.beldario.appid903.helper.MyPreferencesManager;
import com.beldario.appid903.helper.Prefs;
import com.beldario.appid903.testutil.Host;
import com.beldario.appid903.testutil.TestContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The premium purchase from the map screen's drawer: the Pro screen, Buy through BillingHelper,
 * and the premium state that the store's answer leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {

    /** A store that knows the premium item's price and sells it; test code only. */
    private static class PayingStore extends IInAppBillingService.Stub {
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            // Both lists are empty, so the store reports nothing owned at start.
            Bundle owned = new Bundle();
            owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            return owned;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            Bundle details = new Bundle();
            // A single JSON entry gives the premium product id and the price that the Buy button
            // shows.
            details.putStringArrayList("DETAILS_LIST", new ArrayList<>(Collections.singletonList(
                    "{\"productId\":\"offline_map_access903\",\"price\":\"€2.99\"}")));
            return details;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle buy = new Bundle();
            // The PendingIntent wraps an empty intent; Robolectric records its launch as an intent
            // sender request, which the test reads.
            buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), 0));
            return buy;
        }
    }

    /**
     * Set by openProScreen and read by posted; it is static so the lambda in posted can reach it
     * without a parameter.
     */
    private static List<String> stats;

    private static SearchGlActivity openProScreen() throws Exception {
        // The stats list is taken from a freshly started server, so only posts made during this
        // test are seen.
        stats = TestContentServer.start(RuntimeEnvironment.getApplication()).getStatsPosts();
        SearchGlActivity map = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        ((NavigationView) map.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_premium, 0);
        // Premium adds the Pro fragment later, so settle waits until its Buy button exists.
        Host.settle(() -> map.findViewById(R.id.premium_buy) != null);
        return map;
    }

    /** Whether the content server got this user's stats POST to api. */
    private static boolean posted(String api) {
        // The prefix is /api/ plus the api name plus this install's UUID, e.g.
        // /api/paidviewads?id=<uuid>, so only this user's posts match.
        String mine = "/api/" + api + "?id=" + Prefs.getUUID();
        return stats.stream().anyMatch(p -> p.startsWith(mine));
    }

    @Test
    public void buyOnTheStandInLeavesTheUserUnpaid() throws Exception {
        Host.installCity();
        // A premium flag that the store doesn't back is taken back on start.
        new MyPreferencesManager(RuntimeEnvironment.getApplication()).saveIntPreferences("offline_map_access", 1);
        SearchGlActivity map = openProScreen();
        // settle's own result is not checked, so the assertion below makes a timeout fail the
        // test.
        Host.settle(() -> !Prefs.isPremium());
        assertFalse(Prefs.isPremium());
        Host.settle(() -> posted("paidviewads"));
        assertTrue(posted("paidviewads"));
        Button buy = map.findViewById(R.id.premium_buy);
        assertEquals("Buy ()", buy.getText().toString());

        buy.performClick();
        Host.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // With no store bound, Buy ends in this error dialog and the button stays on screen.
        assertEquals("Billing error: Invalid buy", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(Prefs.isPremium());
        assertTrue(map.findViewById(R.id.premium_buy).isShown());
    }

    @Test
    public void paidPurchaseUnlocksPremium() throws Exception {
        Host.installCity();
        Application app = RuntimeEnvironment.getApplication();
        // The bind intent matches the billing service action and package, so the app's binding is
        // answered with PayingStore.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), new PayingStore());
        SearchGlActivity map = openProScreen();
        // Ads are still shown before the purchase.
        assertTrue(map.findViewById(R.id.open_gl_ads_container).isShown());
        Button buy = map.findViewById(R.id.premium_buy);
        assertEquals("Buy (€2.99)", buy.getText().toString());

        buy.performClick();
        ShadowActivity screen = shadowOf((Activity) map);
        Host.settle(() -> screen.getLastIntentSenderRequest() != null);
        // The purchase intent is started under request code 1001, which the result below has to
        // carry.
        assertEquals(1001, screen.getLastIntentSenderRequest().requestCode);
        // The purchase data names the same product id as the store's details.
        Intent bought = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"offline_map_access903\"}");
        // callOnActivityResult delivers the purchase result the way the store would return it.
        screen.callOnActivityResult(1001, Activity.RESULT_OK, bought);
        // The Pro screen closes after the purchase, which removes the Buy button.
        Host.settle(() -> map.findViewById(R.id.premium_buy) == null);

        assertTrue(Prefs.isPremium());
        assertEquals("Thank you for buying the full version!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(map.findViewById(R.id.premium_buy));
        assertFalse(map.findViewById(R.id.open_gl_ads_container).isShown());
        // The drawer now shows the item for users who already have premium.
        assertTrue(((NavigationView) map.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_premium_have).isVisible());
        Host.settle(() -> posted("paidbuyads"));
        // A successful purchase sends the paidbuyads stats post for this user.
        assertTrue(posted("paidbuyads"));
    }
}
