/*
 * Covers favourites end to end on the map screen and in FavoriteListActivity: starring a place
 * from the info window, saving the current location from the drawer, picking a row to return it,
 * and removing both. Each list check builds a new FavoriteListActivity, so it reads what the user
 * database holds at that moment. Other tests build a version 3 user database by hand and star a
 * place after the upgrade, rebind a row after its favourite was removed, and check the colours of
 * the counter circles.
 */
package com.beldario.appid903.map_module;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid903.R;
import com.beldario.appid903.activities.MapScreen;
import com.beldario.appid903.activities.SearchGlActivity;
import com.beldario.appid903.database.UserTable;
import com.beldario.appid903.helper.Settings;
import com.beldario.appid903.testutil.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourites from the info window's star and the drawer's "save location", and their list. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteListActivityTest {

    @Test
    public void starredPlacesAndTheSavedLocationAreListedAndAPickedOneIsReturned() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(56.9500);
        here.setLongitude(24.1050);
        // A last known GPS fix gives the drawer's save-location action a position to store.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        SearchGlActivity screen = MapScreen.open();
        screen.findViewById(R.id.map_tourist_checkbox).performClick();
        assertTrue(MapScreen.hasMarkers(screen, 6));
        MapScreen.touch(screen, 56.9511, 24.1088, 100);
        assertTrue(MapScreen.infoWindowShows(screen, "Powder Tower"));
        screen.findViewById(R.id.infowindow_fragment_save).performClick();
        // The star's write is not immediate, so this waits until place 104, the tower's server id
        // as the result below confirms, counts as a favourite.
        assertTrue(Host.settle(() -> screen.isFavorite("104")));
        NavigationView drawer = screen.findViewById(R.id.nav_view);
        screen.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_save_location));
        // The marker count has grown from six to eight after the star and the saved location.
        assertTrue(MapScreen.hasMarkers(screen, 8));

        Activity list = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
        assertTrue(Host.describe(list), MapScreen.shows(list, "[Powder Tower, "));
        ListView rows = list.findViewById(R.id.map_listView);
        // Two rows: the starred tower and the saved location.
        assertEquals(2, rows.getCount());
        // Row 0 is the tower; picking it finishes the list with RESULT_OK, its coordinates and its
        // server id.
        rows.getChildAt(0).performClick();
        ShadowActivity picked = shadowOf(list);
        assertEquals(Activity.RESULT_OK, picked.getResultCode());
        // A tolerance of 1e-9 allows only rounding differences in the returned latitude.
        assertEquals(56.9511, picked.getResultIntent().getDoubleExtra("latitude", 0), 1e-9);
        assertEquals("104", picked.getResultIntent().getStringExtra("search_server_id"));

        // Pressing the info window's star again removes the favourite.
        screen.findViewById(R.id.infowindow_fragment_save).performClick();
        assertTrue(Host.settle(() -> !screen.isFavorite("104")));
        list = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
        rows = list.findViewById(R.id.map_listView);
        // Only the saved location remains.
        assertEquals(1, rows.getCount());
        // the list's own star asks before the saved location goes
        rows.getChildAt(0).findViewById(R.id.contacts_listview_favorite_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(() -> true);
        list = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
        // With the last row gone, the list shows its empty tip instead of rows.
        assertTrue(list.findViewById(R.id.map_listView_no_user_markers_tip).isShown());
    }

    /** A user database from version 3 (points without app_id) is upgraded: a place starred then is listed. */
    @Test
    public void placeStarredAfterAnUpgradeFromVersion3IsListed() throws Exception {
        Host.installCity();
        Application app = RuntimeEnvironment.getApplication();
        UserTable points = new UserTable(app);
        // Removing the app_id column from the current create statement gives the version 3 table.
        String create = points.getCreateTable().replace(", app_id TEXT", "");
        // The helper's connection is closed before the file is deleted, so the hand-built database
        // replaces it.
        points.closeDatabase();
        app.deleteDatabase("user_db.sqlite");
        SQLiteDatabase old = app.openOrCreateDatabase("user_db.sqlite", 0, null);
        old.execSQL(create);
        // The stored version 3 is what the app sees the next time it opens this file.
        old.setVersion(3);
        old.close();

        HashMap<String, String> place = new HashMap<>();
        place.put("server_id", "104");
        place.put("name", "Powder Tower");
        place.put("latitude", "56.9511");
        place.put("longitude", "24.1088");
        ImageView star = new ImageView(app);
        // A bare ImageView serves as the star; its click stores the place through FavoriteHelper.
        new FavoriteHelper(app).setOnClickListenerFromMarkers(star, place, null, null, false);
        star.performClick();
        Activity list = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
        // The listed row shows that the upgraded table accepted the new favourite.
        assertTrue(Host.describe(list), MapScreen.shows(list, "[Powder Tower, "));
    }

    /** A row bound again (over a recycled row, ad fallback included) after its star was taken off shows an empty star. */
    @Test
    public void aRowBoundAgainAfterItsFavouriteWentShowsItAsNoFavourite() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserTable users = new UserTable(app);
        ContentValues row = new ContentValues();
        row.put("name", "Powder Tower");
        row.put("latitude", 56.9511);
        row.put("longitude", 24.1088);
        row.put("server_id", "104");
        row.put("favorite", 1);
        // The row carries this app's id from Settings, the column the version 3 table lacked.
        row.put("app_id", new Settings().getAppId(app));
        users.insert(row);
        // Closed before the list activity opens the same database.
        users.closeDatabase();

        Activity list = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.map_listView);
        rows.getChildAt(0).findViewById(R.id.contacts_listview_favorite_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(() -> true);
        // Rebinds position 0 with a plain TextView as the recycled view, which is not the
        // adapter's own row layout.
        View again = rows.getAdapter().getView(0, new TextView(list), rows);
        assertEquals("Powder Tower", ((TextView) again.findViewById(R.id.contacts_listview_title)).getText().toString());
        ImageView star = again.findViewById(R.id.contacts_listview_favorite_button);
        // The star image is set after a delay, so this waits until it is a bitmap drawable.
        assertTrue(MapScreen.whileTimePasses(() -> star.getDrawable() instanceof BitmapDrawable));
        // The border-only star is the image for a place that is no favourite.
        assertEquals(R.drawable.ic_star_border_black_36dp, shadowOf(((BitmapDrawable) star.getDrawable()).getBitmap()).getCreatedFromResId());
    }

    /** The favourites counter's circles keep their own colour and the pressed one apart. */
    @Test
    public void eachCircleKeepsItsOwnColourAndItsPressedOne() {
        Application app = RuntimeEnvironment.getApplication();
        CircleView counter = new CircleView(app);
        CircleSmallView small = new CircleSmallView(app);
        counter.setCircleBackGround(Color.RED);
        small.setCircleBackGround(Color.GREEN);
        // Each view's mainLayout background is a state list, and its entries are read by index.
        StateListDrawable big = (StateListDrawable) counter.mainLayout.getBackground();
        StateListDrawable little = (StateListDrawable) small.mainLayout.getBackground();
        // Entry 1 holds the colour given to setCircleBackGround, separately for each view.
        assertEquals(Color.RED, ((GradientDrawable) big.getStateDrawable(1)).getColor().getDefaultColor());
        assertEquals(Color.GREEN, ((GradientDrawable) little.getStateDrawable(1)).getColor().getDefaultColor());
        // Entry 0, the pressed look by the test's name, keeps a colour other than the one set.
        assertNotEquals(Color.RED, ((GradientDrawable) big.getStateDrawable(0)).getColor().getDefaultColor());
    }
}
