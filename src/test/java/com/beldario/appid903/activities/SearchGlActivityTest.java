/*
 * Drives the map screen through the MapScreen and Host helpers by opening search, typing, tapping
 * hits and touching the map, then reads the hit list, toolbar title, markers, info window and
 * database. Most tests start from MapScreen.open; the others call Host.installCity and build the
 * activity themselves when a preference must be set first or the screen must be recreated.
 * Searches and saves finish later, so checks go through MapScreen.shows, hasMarkers,
 * infoWindowShows and Host.settle, which wait for a condition instead of reading state once. User
 * points are read straight from the markers table to confirm what was stored.
 */
package com.beldario.appid903.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.speech.RecognizerIntent;
import android.view.View;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.beldario.appid903.R;
import com.beldario.appid903.database.MarkersTable;
import com.beldario.appid903.helper.MyPreferencesManager;
import com.beldario.appid903.helper.Settings;
import com.beldario.appid903.map_module.FavoriteListActivity;
import com.beldario.appid903.services.DownloadPicsService;
import com.beldario.appid903.testutil.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.MapPosition;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map screen: its search of places and addresses, tourist mode and user points. */
@RunWith(RobolectricTestRunner.class)
public class SearchGlActivityTest {

    @Test
    public void typedQueryListsThePlacesAndAPickedOneOpensOnTheMap() throws Exception {
        SearchGlActivity screen = MapScreen.open();
        MapScreen.openSearch(screen);
        // the trial lets a first search through (its offer of the full version shows once a run)
        assertEquals(View.VISIBLE, screen.findViewById(R.id.search_container).getVisibility());

        MapScreen.type(screen, "riga");
        // The hit list is read from the field of the screen's controls layout, not looked up by
        // id.
        ListView hits = screen.controlsLayout.suggestsView;
        // The expected text is the visible hits in list order.
        assertTrue(Host.describe(screen), MapScreen.shows(screen, "Riga Cathedral, Rigaer Dom, Riga Castle"));
        // the hits lie over the catalogue and take the finger
        MapScreen.tap(hits.getChildAt(1));

        // Picking a hit opens its info window and moves the map to the place at zoom 16, with the
        // place's name as the toolbar title.
        assertTrue(MapScreen.infoWindowShows(screen, "Riga Cathedral"));
        MapPosition position = screen.map.getMapPosition();
        assertEquals(56.9491, position.getLatitude(), 1e-6);
        assertEquals(24.1046, position.getLongitude(), 1e-6);
        assertEquals(16, position.getZoomLevel());
        assertEquals("Riga Cathedral", screen.controlsLayout.toolbar.getTitle().toString());
    }

    @Test
    public void showAllPutsEveryHitOnTheMapAndHomeTakesThemOff() throws Exception {
        SearchGlActivity screen = MapScreen.open();
        MapScreen.openSearch(screen);
        MapScreen.type(screen, "riga");
        assertTrue(MapScreen.shows(screen, "Show all, Riga Cathedral"));
        // Child 0 of the list is the header row, and its first child is the Show all control.
        ViewGroup header = (ViewGroup) screen.controlsLayout.suggestsView.getChildAt(0);
        header.getChildAt(0).performClick();

        // Show all puts the five riga hits on the map, titles the toolbar with the query and
        // closes the search panel.
        assertTrue(MapScreen.hasMarkers(screen, 5));
        assertEquals("riga", screen.controlsLayout.toolbar.getTitle().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.search_container).getVisibility());
        // The home button ends the search, removing the markers and clearing the title.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(0, screen.markers.size());
        assertEquals("", screen.controlsLayout.toolbar.getTitle().toString());
    }

    @Test
    public void queryWithoutHitsSaysNothingFoundUntilItIsShortened() throws Exception {
        SearchGlActivity screen = MapScreen.open();
        MapScreen.openSearch(screen);
        MapScreen.type(screen, "zzzz");
        View nothingFound = screen.findViewById(R.id.open_gl_no_search_result);
        // A query with no hits shows the nothing-found view.
        assertTrue(nothingFound.isShown());
        ((EditText) screen.findViewById(R.id.search_view)).setText("zz");
        // This is checked straight after setText, with no wait, so the view hides on the text
        // change itself.
        assertFalse(nothingFound.isShown());
    }

    /** Text typed while a search runs is searched next; the hits found meanwhile are listed first. */
    @Test
    public void textTypedDuringASearchIsSearchedAfterItsHitsAreListed() throws Exception {
        SearchGlActivity screen = MapScreen.open();
        MapScreen.openSearch(screen);
        EditText field = screen.findViewById(R.id.search_view);
        field.setText("cafe");
        // This text arrives while the cafe search is still running; the cafe hits must be listed
        // before the riga ones replace them.
        field.setText("riga");
        assertTrue(Host.describe(screen), MapScreen.shows(screen, "Show all, Cafes"));
        assertTrue(Host.describe(screen), MapScreen.shows(screen, "Show all, Riga Cathedral"));
    }

    /**
     * Addresses come from the Bing geocoder online, from the Yandex one where Russian is a default
     * language of the guide, and from the database without a network.
     */
    @Test
    public void addressesComeFromTheGeocoderOnlineAndFromTheDatabaseOffline() throws Exception {
        SearchGlActivity screen = MapScreen.open();
        MapScreen.openSearch(screen);
        MapScreen.type(screen, "smilsu iela");
        // With a network, addresses come back from the online geocoder in street, city, country
        // form.
        assertTrue(Host.describe(screen), MapScreen.shows(screen, "Smilšu iela 20, Riga, Latvia, Smilšu iela 8, Riga, Latvia"));

        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Clearing the active network makes the screen look addresses up in the database, where
        // the list gains the Show all header.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MapScreen.type(screen, "torna iela");
        assertTrue(Host.describe(screen), MapScreen.shows(screen, "Show all, Torņa iela 11"));

        // The network is restored and ru is saved as the default language list, a JSON array; a
        // new screen is built so this list is in effect from its start.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        new MyPreferencesManager(screen).saveStringPreferences("start_default_languages", "[\"ru\"]");
        SearchGlActivity russian = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        MapScreen.openSearch(russian);
        MapScreen.type(russian, "smilsu iela");
        // The same query now gives the country, city, street order.
        assertTrue(Host.describe(russian), MapScreen.shows(russian, "Latvia, Riga, Smilšu iela 20"));
    }

    @Test
    public void spokenQueryIsSearched() throws Exception {
        SearchGlActivity screen = MapScreen.open();
        MapScreen.openSearch(screen);
        Intent spoken = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("powder tower", "power tower")));
        // The recognizer's candidates are delivered as an OK activity result under request code
        // 374.
        screen.onActivityResult(374, Activity.RESULT_OK, spoken);

        // Only the first candidate goes into the search field, and it is then searched.
        assertEquals("powder tower", ((EditText) screen.findViewById(R.id.search_view)).getText().toString());
        assertTrue(Host.describe(screen), MapScreen.shows(screen, "Show all, Powder Tower"));
    }

    @Test
    public void searchStaysClosedOnceTheTriesAreUsedUp() throws Exception {
        Host.installCity();
        // With the try counter at 5, choosing search shows the Pro fragment and the search
        // container stays gone.
        new MyPreferencesManager(RuntimeEnvironment.getApplication()).saveIntPreferences("offline_map_show_calculate_counter", 5);
        SearchGlActivity screen = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_search));
        // The fragment is added later, so settle waits for it before the checks below.
        Host.settle(() -> screen.getSupportFragmentManager().findFragmentByTag("pro_fragment") != null);

        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("pro_fragment"));
        assertEquals(View.GONE, screen.findViewById(R.id.search_container).getVisibility());
    }

    /** A turned device keeps the category on the map, with its title. */
    @Test
    public void pickedCategoryStaysAcrossARestart() throws Exception {
        Host.installCity();
        ActivityController<SearchGlActivity> controller = Robolectric.buildActivity(SearchGlActivity.class).setup();
        MapScreen.openSearch(controller.get());
        MapScreen.type(controller.get(), "cafe");
        // Position 1 is the first hit after the header row, which is the cafe category whose title
        // is checked below.
        controller.get().controlsLayout.suggestsView.performItemClick(null, 1, 0);
        assertTrue(MapScreen.hasMarkers(controller.get(), 1));

        // recreate destroys and rebuilds the activity as a device rotation does; the new instance
        // must restore the category marker and title.
        SearchGlActivity turned = controller.recreate().get();
        assertTrue(MapScreen.hasMarkers(turned, 1));
        assertEquals("Cafes", turned.controlsLayout.toolbar.getTitle().toString());
    }

    @Test
    public void touristModeShowsTheSightsAndFetchesTheirPictures() throws Exception {
        SearchGlActivity screen = MapScreen.open();
        CheckBox tourist = screen.findViewById(R.id.map_tourist_checkbox);
        assertTrue(tourist.isShown());
        // Turning tourist mode on puts the six sights on the map.
        tourist.performClick();

        assertTrue(MapScreen.hasMarkers(screen, 6));
        Intent service;
        // Started services are popped until the one for DownloadPicsService; earlier ones,
        // including any with no component, are skipped.
        do {
            service = shadowOf(screen.getApplication()).getNextStartedService();
        } while (service.getComponent() == null || !DownloadPicsService.class.getName().equals(service.getComponent().getClassName()));
        // The service gets the server ids of the six sights in this order.
        assertEquals(Arrays.asList("101", "102", "103", "104", "105", "106"), service.getStringArrayListExtra("server_ids"));
        // Turning tourist mode off removes the sight markers again.
        tourist.performClick();
        assertTrue(MapScreen.hasMarkers(screen, 0));
    }

    /** A long press on the map saves a user point under the nearest address; it can be renamed. */
    @Test
    public void longPressSavesAUserPointAtTheNearestAddressThatCanBeRenamed() throws Exception {
        SearchGlActivity screen = MapScreen.open();
        // A long press near Kaļķu iela 1 creates a user point whose name and address are both that
        // nearest address.
        MapScreen.touch(screen, 56.9483, 24.1083, 700);
        assertTrue(MapScreen.infoWindowShows(screen, "Kaļķu iela 1"));
        assertEquals("[Kaļķu iela 1 at Kaļķu iela 1]", userPoints(screen));
        screen.findViewById(R.id.infowindow_fragment_save).performClick();
        // Saving marks the point as a favourite, looked up by the marker's server id once the save
        // has finished.
        assertTrue(Host.settle(() -> screen.isFavorite(MapScreen.infoWindow(screen).getMarker().getServerId())));

        screen.findViewById(R.id.map_list_title).performClick();
        // Tapping the title starts the point editor for a result; Robolectric does not run it, so
        // the test builds the editor from that intent.
        Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
        EditPointActivity editor = Robolectric.buildActivity(EditPointActivity.class, edit).setup().get();
        EditText name = editor.findViewById(R.id.edit_point_name);
        assertEquals("Kaļķu iela 1", name.getText().toString());
        name.setText("Meeting point");
        editor.findViewById(R.id.edit_point_save).performClick();
        // The editor's result code and data are handed back to the map screen as if the editor had
        // returned.
        shadowOf(screen).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertTrue(MapScreen.infoWindowShows(screen, "Meeting point"));
        // The rename shows up in the info window, the Saved toast and the favourites list.
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        Activity favourites = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
        assertTrue(Host.describe(favourites), MapScreen.shows(favourites, "[Meeting point, "));
    }

    /** Away from every address the point is named by its coordinates, and it takes the last one's place. */
    @Test
    public void aUserPointAwayFromAddressesIsNamedByItsCoordinatesAndReplacesTheLastOne() throws Exception {
        SearchGlActivity screen = MapScreen.open();
        MapScreen.touch(screen, 56.9483, 24.1083, 700);
        assertTrue(MapScreen.infoWindowShows(screen, "Kaļķu iela 1"));
        // Back closes the info window before the second press.
        screen.onBackPressed();
        MapScreen.touch(screen, 56.9530, 24.1200, 700);

        // With no address nearby, the point is named by its coordinates to four decimal places,
        // e.g. 56.9530, 24.1200.
        assertTrue(Host.describe(screen), MapScreen.infoWindowShows(screen, "56.9530, 24.1200"));
        // Only one user point remains afterwards, so the new point took the earlier one's place;
        // settle waits for the database write.
        assertTrue(Host.settle(() -> userPoints(screen).equals("[56.9530, 24.1200 at 56.9530, 24.1200]")));
    }

    /** The user points in the main database. */
    private static String userPoints(Context context) {
        // Opens the main database under the file name Settings gives for test; it is closed before
        // the rows are formatted.
        MarkersTable markers = new MarkersTable(context, new Settings().getDbFileName(context, "test"));
        // Only rows with user_point equal to 1 are read, with their name and address columns.
        SparseArray<HashMap<String, String>> rows = markers.select(new String[]{"name", "address"}, "user_point=?", new String[]{"1"});
        markers.closeDatabase();
        List<String> list = new ArrayList<>();
        // The rows sit in a SparseArray, so they are walked by index with valueAt.
        for (int i = 0; i < rows.size(); i++) {
            list.add(rows.valueAt(i).get("name") + " at " + rows.valueAt(i).get("address"));
        }
        // Gives for example [Kaļķu iela 1 at Kaļķu iela 1], or [] when no user point is stored.
        return list.toString();
    }
}
