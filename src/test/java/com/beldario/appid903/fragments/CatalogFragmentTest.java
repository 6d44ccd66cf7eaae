/*
 * Exercises the catalogue shown under the search bar of the map screen opened by MapScreen.open.
 * It drills into categories and back up, picks a leaf category to show its places on the map, and
 * turns on the history mode with a switch. The second test also checks that history entries feed
 * the route picker's own catalogue. catalogList waits for the list view before each use, since the
 * view is looked up again after the screen changes.
 */
package com.beldario.appid903.fragments;

import android.widget.ListView;
import android.widget.Switch;

import com.beldario.appid903.R;
import com.beldario.appid903.activities.MapScreen;
import com.beldario.appid903.activities.SearchGlActivity;
import com.beldario.appid903.testutil.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The catalogue of categories and the search history, shown under the search bar. */
@RunWith(RobolectricTestRunner.class)
public class CatalogFragmentTest {

    @Test
    public void categoriesDrillDownAndAPickedOneShowsItsPlaces() throws Exception {
        SearchGlActivity screen = MapScreen.open();
        MapScreen.openSearch(screen);
        // The trailing bracket pins these names as the end of the described text; Host.describe
        // supplies the screen dump as the failure message.
        assertTrue(Host.describe(screen), MapScreen.shows(screen, "History, Culture, Food and shopping]"));

        ListView list = catalogList(screen);
        // Row 0 opens its subcategories, and the up control appears as its own layout above them.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(Host.describe(screen), MapScreen.shows(screen, "Up one level, Sights, Theatres]"));
        screen.findViewById(R.id.catalog_fragment_up_button_layout).performClick();
        assertTrue(Host.describe(screen), MapScreen.shows(screen, "History, Culture, Food and shopping]"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Back down into row 0, then row 1, which the title check below shows is Theatres.
        list.performItemClick(list.getChildAt(1), 1, 0);

        // Picking a leaf removes the catalogue fragment and puts the category's name in the action
        // bar.
        assertTrue(Host.settle(() -> screen.getSupportFragmentManager().findFragmentByTag("catalog_fragment") == null
                && "Theatres".contentEquals(screen.getSupportActionBar().getTitle())));
        // The category's single place is drawn as one marker.
        assertTrue(MapScreen.hasMarkers(screen, 1));
        MapScreen.touch(screen, 56.9496, 24.1155, 100);
        assertTrue(MapScreen.infoWindowShows(screen, "Latvijas Nacionālā opera"));
        // a place without description pages shows its contacts and the map's credit
        assertTrue(MapScreen.shows(screen, "Aspazijas bulvāris 3, +371 6700 0201, https://www.opera.lv, Mo-Su 10:00-19:00, © OpenStreetMap contributors"));
    }

    @Test
    public void historyReopensAPickedPlaceAndTheRoutePickerOpensTheCatalogue() throws Exception {
        SearchGlActivity screen = MapScreen.open();
        MapScreen.openSearch(screen);
        MapScreen.type(screen, "powder");
        ListView hits = screen.findViewById(R.id.open_gl_results_container);
        // Row 1 of the search results is the Powder Tower hit, as the info window check confirms.
        hits.performItemClick(hits.getChildAt(1), 1, 0);
        assertTrue(MapScreen.infoWindowShows(screen, "Powder Tower"));
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Home and back leave the place's view before the search is opened again.
        screen.onBackPressed();

        MapScreen.openSearch(screen);
        ((Switch) screen.findViewById(R.id.catalog_fragment_switch)).setChecked(true);
        // In history mode the list ends with the place picked above.
        assertTrue(Host.describe(screen), MapScreen.shows(screen, "Directory, Powder Tower]"));
        ListView list = catalogList(screen);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(MapScreen.infoWindowShows(screen, "Powder Tower"));
        // Picking from the history also closes the catalogue.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("catalog_fragment"));

        // the route picker's catalogue lists the history, and a row becomes the route's end
        screen.onBackPressed();
        MapScreen.click(screen, R.id.open_gl_circle);
        MapScreen.click(screen, R.id.get_directions_drawer_to);
        // In the route panel, the destination field opens a list, and its row 1 brings up the
        // catalogue with the history entry and its address.
        MapScreen.tapRow(screen, 1);
        assertTrue(Host.describe(screen), MapScreen.shows(screen, "Smilšu iela 20, Powder Tower]"));
        list = catalogList(screen);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.settle(() -> true);
        // The picked history row becomes the text of the route's destination field.
        assertEquals("Powder Tower", MapScreen.text(screen, R.id.get_directions_drawer_to));
    }

    private static ListView catalogList(SearchGlActivity screen) throws Exception {
        // The list view may not exist yet when a click has just replaced the fragment, so this
        // waits for it.
        Host.settle(() -> screen.findViewById(R.id.catalog_fragment_listView) != null);
        return (ListView) screen.findViewById(R.id.catalog_fragment_listView);
    }
}
