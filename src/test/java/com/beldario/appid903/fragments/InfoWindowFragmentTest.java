/*
 * Checks the info window opened by tapping a sight on the map. The first test covers its text, its
 * address, the photo from the content server, and its share, gallery and directions actions. The
 * second covers what is limited without the full version. tapBlackheads is the shared setup: it
 * turns on the tourist layer, expects six markers and touches the House of the Blackheads, so both
 * tests start from the same open window. Started intents are read back from the activity's shadow
 * in the order they were started.
 */
package com.beldario.appid903.fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ImageView;

import com.beldario.appid903.R;
import com.beldario.appid903.activities.MapScreen;
import com.beldario.appid903.activities.PhotosActivity;
import com.beldario.appid903.activities.SearchGlActivity;
import com.beldario.appid903.testutil.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The info window of a place tapped on the map. */
@RunWith(RobolectricTestRunner.class)
public class InfoWindowFragmentTest {

    /** A sight of the tourist layer, tapped on the map. */
    private static SearchGlActivity tapBlackheads() throws Exception {
        SearchGlActivity screen = MapScreen.open();
        screen.findViewById(R.id.map_tourist_checkbox).performClick();
        // Six markers appear only once the tourist checkbox has turned the layer on.
        assertTrue(MapScreen.hasMarkers(screen, 6));
        MapScreen.touch(screen, 56.9474, 24.1068, 100);
        assertTrue(MapScreen.infoWindowShows(screen, "House of the Blackheads"));
        return screen;
    }

    @Test
    public void tappedPlaceShowsItsPagesPhotoAndActions() throws Exception {
        SearchGlActivity screen = tapBlackheads();
        // The described text runs name, category, coordinates, the three actions, the description
        // and the upsell button, in that order.
        assertTrue(Host.describe(screen), MapScreen.shows(screen, "House of the Blackheads, Sights   56.9474,24.1068, Save, Directions, Share, "
                + "The guild house of the unmarried merchants on Town Hall Square, first built in 1334, destroyed in 1941 and rebuilt in 1999., Get full version"));
        assertTrue(MapScreen.shows(screen, "Rātslaukums 7"));
        ImageView photo = screen.findViewById(R.id.infowindow_fragment_icon);
        // the place's picture came from the content server
        assertTrue(MapScreen.whileTimePasses(() -> photo.getScaleType() == ImageView.ScaleType.CENTER_CROP));

        screen.findViewById(R.id.infowindow_fragment_share).performClick();
        // getNextStartedActivity removes and returns the oldest started intent, so each action's
        // intent is read right after its click.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text carries the coordinates and the name, URL-encoded (%2C is a comma, %28
        // and %29 are parentheses), plus the app's package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT)
                .contains("?q=56.9474%2C24.1068%28House+of+the+Blackheads%29&apn=com.beldario.appid903"));
        photo.performClick();
        Intent photos = shadowOf(screen).getNextStartedActivity();
        assertEquals(PhotosActivity.class.getName(), photos.getComponent().getClassName());
        // The gallery screen receives the place's gallery address in the url extra.
        assertEquals("http://maps.example/files/gallery/903/102.json", photos.getStringExtra("url"));

        screen.findViewById(R.id.infowindow_fragment_direction).performClick();
        // Asking for directions sets the info window's sheet state to 5 and opens the route panel
        // with this place as the destination.
        assertEquals(5, MapScreen.infoWindow(screen).getSheetState());
        assertTrue(Host.settle(() -> screen.findViewById(R.id.get_directions_drawer_to) != null));
        assertEquals("House of the Blackheads", MapScreen.text(screen, R.id.get_directions_drawer_to));
    }

    /** Without the full version the texts end in an upsell and only 50 characters go to the translator. */
    @Test
    public void withoutTheFullVersionTheTextsLeadToTheUpsell() throws Exception {
        ComponentName translator = new ComponentName("com.google.android.apps.translate", "TranslateActivity");
        IntentFilter processText = new IntentFilter(Intent.ACTION_PROCESS_TEXT);
        processText.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(translator);
        // Registers an activity that accepts ACTION_PROCESS_TEXT for plain text, so the translate
        // intent has a receiver.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(translator, processText);
        SearchGlActivity screen = tapBlackheads();

        assertTrue(MapScreen.whileTimePasses(() -> screen.findViewById(R.id.infowindow_fragment_fab).isShown()));
        screen.findViewById(R.id.infowindow_fragment_fab).performClick();
        Intent translate = shadowOf(screen).getNextStartedActivity();
        // Only the first 50 characters of the description go out; counting spaces, the text ends
        // after "Town" at character 50.
        assertEquals("The guild house of the unmarried merchants on Town", translate.getStringExtra(Intent.EXTRA_PROCESS_TEXT));

        // The pager's unblock button adds the Pro screen under the tag pro_fragment.
        screen.findViewById(R.id.infowindow_fragment_pager_unblock).performClick();
        assertTrue(Host.settle(() -> screen.getSupportFragmentManager().findFragmentByTag("pro_fragment") != null));
        // "Not now" closes the Pro screen and its pages with it.
        screen.findViewById(R.id.premium_cancel).performClick();
        assertTrue(Host.settle(() -> screen.getSupportFragmentManager().findFragmentByTag("pro_fragment") == null));
        // Besides the tag lookup, no PremiumFragment may remain anywhere in the manager; the
        // fragment list serves as the failure message.
        assertFalse(screen.getSupportFragmentManager().getFragments().toString(),
                screen.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PremiumFragment));
    }
}
