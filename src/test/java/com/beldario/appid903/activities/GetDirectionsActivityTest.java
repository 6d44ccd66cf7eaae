/*
 * Routes across the sample city's graph through the map screen's route panel, as a user would.
 * Helpers open the screen with a GPS fix, pick From and To rows, generate, and read back the path
 * layer drawn on the map. Tests check a walking route's ends, and its shown length against the
 * summed distance of its points. They also check that the route and turn guidance come back after
 * the saved state goes through a parcel, that a favourite swapped into From outlasts a restart,
 * that used-up trial tries block routing, and the messages for points off the map or away from
 * streets.
 */
package com.beldario.appid903.activities;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcel;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.NavigationView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid903.R;
import com.beldario.appid903.helper.Prefs;
import com.beldario.appid903.map_module.FavoriteListActivity;
import com.beldario.appid903.objects.Direction;
import com.beldario.appid903.testutil.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.layers.Layer;
import org.oscim.layers.PathLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.beldario.appid903.activities.MapScreen.click;
import static com.beldario.appid903.activities.MapScreen.tapRow;
import static com.beldario.appid903.activities.MapScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Routing on the map screen of the sample city (Riga old town, stubs/server/data/city.osm), with
 * the real GraphHopper graph that the start screen unpacked: the route panel, the route on the
 * map and its length, and what the route keeps across a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class GetDirectionsActivityTest {

    /**
     * Time of the last simulated fix, in milliseconds; it is static, so it keeps rising across
     * tests run in the same process.
     */
    private static long fixTime = 1000;

    /** The map screen of the installed city, opened as the launcher does, with the user at lat, lon. */
    public static ActivityController<SearchGlActivity> openMap(double lat, double lon) throws Exception {
        // The city is installed before the first opening; reopenMap on its own reuses what is
        // already there.
        Host.installCity();
        return reopenMap(null, lat, lon);
    }

    /** The map screen opened again, from the saved state if there is one. */
    public static ActivityController<SearchGlActivity> reopenMap(Bundle saved, double lat, double lon) throws Exception {
        ActivityController<SearchGlActivity> controller = Robolectric.buildActivity(SearchGlActivity.class);
        // A null bundle gives a fresh start; otherwise setup restores from the saved state, as
        // after the process was ended.
        if (saved == null) {
            controller.setup();
        } else {
            controller.setup(saved);
        }
        // The TTS engine of the device is ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        moveTo(lat, lon);
        return controller;
    }

    /** A GPS fix (10 m accuracy) as LocationManager hands it to the app's listener. */
    public static void moveTo(double lat, double lon) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(10);
        // Each fix is 2000 ms later than the one before: the first call sets 3000 ms, and
        // multiplying by a million turns that into an elapsed time of 3,000,000,000 ns.
        fixTime += 2000;
        fix.setTime(fixTime);
        fix.setElapsedRealtimeNanos(fixTime * 1000000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Host.settle(() -> true);
    }

    /** Route button, From: "My location", To: "Search" with the query, the first place found. */
    public static void chooseRoute(SearchGlActivity screen, String query) throws Exception {
        // The circle button opens the route panel; row 0 of the From sheet is My location, and row
        // 1 of the To sheet is Search, which opens the search field.
        click(screen, R.id.open_gl_circle);
        click(screen, R.id.get_directions_drawer_from);
        tapRow(screen, 0);
        click(screen, R.id.get_directions_drawer_to);
        tapRow(screen, 1);
        MapScreen.type(screen, query);
        ListView results = screen.findViewById(R.id.open_gl_results_container);
        // The hit at list position 1 is taken as the first place found.
        results.performItemClick(results.getChildAt(1), 1, 0);
        Host.settle(() -> true);
    }

    /** Generate, then waits until the route is drawn or the screen tells why not. */
    public static void generate(SearchGlActivity screen) throws Exception {
        // Clearing toasts first keeps an older message from ending the wait below straight away.
        ShadowToast.reset();
        List<GeoPoint> before = route(screen);
        click(screen, R.id.get_directions_drawer_generate);
        // A new route is a different list object from the one before, so an unchanged route does
        // not count; a toast ends the wait when no route comes.
        Host.settle(() -> (route(screen) != null && route(screen) != before) || ShadowToast.getTextOfLatestToast() != null);
        Host.settle(() -> true);
    }

    /** The points of the route drawn on the map, or null. */
    public static List<GeoPoint> route(SearchGlActivity screen) {
        // Takes the first path layer that has points, so an emptied layer reads as no route.
        for (Layer layer : Host.find(screen.getWindow().getDecorView(), MapView.class).map().layers()) {
            if (layer instanceof PathLayer && !((PathLayer) layer).getPoints().isEmpty()) {
                return ((PathLayer) layer).getPoints();
            }
        }
        return null;
    }

    /**
     * Sums the distances between consecutive points: three points give two legs, and fewer than
     * two points give 0.
     */
    private static double metres(List<GeoPoint> points) {
        double metres = 0;
        float[] result = new float[1];
        for (int i = 1; i < points.size(); i++) {
            Location.distanceBetween(points.get(i - 1).getLatitude(), points.get(i - 1).getLongitude(),
                    points.get(i).getLatitude(), points.get(i).getLongitude(), result);
            metres += result[0];
        }
        return metres;
    }

    @Test
    public void walkingRouteFromMyLocationToAPlaceFound() throws Exception {
        SearchGlActivity screen = openMap(56.9503, 24.1030).get();
        chooseRoute(screen, "powder");
        // From shows My location as its coordinates, where 24.1030 appears as 24.103, without its
        // trailing zero.
        assertEquals("56.9503, 24.103", text(screen, R.id.get_directions_drawer_from));
        assertEquals("Powder Tower", text(screen, R.id.get_directions_drawer_to));
        click(screen, R.id.get_directions_drawer_walk);
        assertEquals(1f, screen.findViewById(R.id.get_directions_drawer_walk).getAlpha(), 0);
        assertTrue(screen.findViewById(R.id.get_directions_drawer_car).getAlpha() < 1f);

        generate(screen);

        List<GeoPoint> route = route(screen);
        assertNotNull(ShadowToast.getTextOfLatestToast(), route);
        assertEquals(56.9503, route.get(0).getLatitude(), 0.0002);
        assertEquals(24.1088, route.get(route.size() - 1).getLongitude(), 0.0002);
        String shown = text(screen, R.id.map_routing_size);
        // The length must be shown with two decimals and a km unit, such as 1.23 km, and be
        // visible.
        assertTrue(shown, shown.matches("\\d+\\.\\d\\d km") && screen.findViewById(R.id.map_routing_size).isShown());
        // The shown kilometres must match the drawn points' summed metres divided by 1000, to
        // within 0.02 km.
        assertEquals(metres(route) / 1000, Double.parseDouble(shown.split(" ")[0]), 0.02);

        click(screen, R.id.map_routing_info); // deletes the route
        assertNull(route(screen));
        assertFalse(screen.findViewById(R.id.map_routing_info).isShown());
    }

    @Test
    public void routeAndGuidanceSurviveTheProcessEnd() throws Exception {
        // Turn hints and miles are switched on first, so the restored screen has a hint and a
        // length in miles to show.
        Prefs.setIsTurnEnabled(true);
        Prefs.setIsMiles(true);
        ActivityController<SearchGlActivity> controller = openMap(56.9512, 24.1076);
        chooseRoute(controller.get(), "freedom");
        generate(controller.get());
        click(controller.get(), R.id.navigator_go);
        List<GeoPoint> route = route(controller.get());

        // Android keeps the saved state as a parcel while the process is gone.
        Bundle saved = new Bundle();
        // Pause, save and stop follow the order the system uses before a process ends; the bundle
        // is filled at the save step.
        controller.pause().saveInstanceState(saved).stop().destroy();
        // Writing the bundle to a parcel and reading it back keeps only what can be parcelled, as
        // a new process would get it; reading needs the data position reset to 0 first.
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        saved = Bundle.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        SearchGlActivity screen = reopenMap(saved, 56.9508, 24.1110).get();

        // Only the point count is compared, because the restored route is a new list.
        assertEquals(route.size(), route(screen).size());
        String shown = text(screen, R.id.map_routing_size);
        assertTrue(shown, shown.matches("\\d+\\.\\d\\d miles"));
        // Miles come from metres divided by 1609.34, so for example 1609 m shows about 1.00 miles,
        // to within 0.02.
        assertEquals(metres(route) / 1609.34, Double.parseDouble(shown.split(" ")[0]), 0.02);
        // The user was moved to a new fix on reopening, and the next hint is taken from there.
        assertEquals("turn left onto Brīvības bulvāris", text(screen, R.id.navigator_next_hint_text));
    }

    @Test
    public void swappedFromAndToComeBackFromHistory() throws Exception {
        SearchGlActivity first = openMap(56.9475, 24.1093).get();
        ((NavigationView) first.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_save_location, 0);
        Host.settle(() -> first.favorites.size() > 0);
        moveTo(56.9503, 24.1030);
        click(first, R.id.open_gl_circle);
        click(first, R.id.get_directions_drawer_from);
        tapRow(first, 0);
        click(first, R.id.get_directions_drawer_to);
        tapRow(first, 2);
        ShadowActivity.IntentForResult pick = shadowOf(first).getNextStartedActivityForResult();
        // The favourites screen is built from the captured intent and its first row is picked; its
        // result is then fed back to the map screen by hand.
        Activity favourites = Robolectric.buildActivity(FavoriteListActivity.class, pick.intent).setup().get();
        TextView saved = favourites.findViewById(R.id.contacts_listview_title);
        ((ListView) favourites.findViewById(R.id.map_listView)).getChildAt(0).performClick();
        shadowOf(first).receiveResult(pick.intent, shadowOf(favourites).getResultCode(), shadowOf(favourites).getResultIntent());
        Host.settle(() -> true);
        // Change swaps From and To, so From now holds the favourite.
        click(first, R.id.get_directions_drawer_change);
        assertEquals(saved.getText().toString(), text(first, R.id.get_directions_drawer_from));

        // Later, elsewhere: the favourite is kept, "My location" is where the user is now.
        SearchGlActivity screen = reopenMap(null, 56.9511, 24.1088).get();
        click(screen, R.id.open_gl_circle);
        assertEquals(saved.getText().toString(), text(screen, R.id.get_directions_drawer_from));
        assertEquals("56.9511, 24.1088", text(screen, R.id.get_directions_drawer_to));
    }

    @Test
    public void routingStopsWhenTheTrialTriesAreUsedUp() throws Exception {
        SearchGlActivity screen = openMap(56.9503, 24.1030).get();
        chooseRoute(screen, "powder");
        // With the trial counter already at 5, generating starts no route, and the generate button
        // stays shown.
        screen.preferences.saveIntPreferences("offline_map_show_calculate_counter", 5);
        click(screen, R.id.get_directions_drawer_generate);
        assertTrue(screen.findViewById(R.id.get_directions_drawer_generate).isShown());

        // Reopening the panel then shows the pro fragment in place of the route panel, and no
        // route is drawn.
        click(screen, R.id.open_gl_circle); // closes the panel
        click(screen, R.id.open_gl_circle);
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("pro_fragment"));
        assertNull(screen.findViewById(R.id.get_directions_drawer_generate));
        assertNull(route(screen));
    }

    @Test
    public void pointsOffTheMapAndUnroutablePointsShowTheirMessages() throws Exception {
        SearchGlActivity screen = openMap(56.9503, 24.1030).get();
        Direction far = new Direction();
        far.setLatitude(56.90);
        far.setLongitude(24.00);
        far.setName("Jurmala");
        // The destination is written into the preferences under the key the panel reads, with the
        // app id appended.
        screen.preferences.saveSerializable("to_direction_saved" + screen.appId, far);
        click(screen, R.id.open_gl_circle);
        click(screen, R.id.get_directions_drawer_from);
        tapRow(screen, 0);
        generate(screen);
        // A point off the map still yields a route along with the outside-the-map toast, and that
        // route ends near the city centre.
        assertEquals(screen.getString(R.string.location_outside_the_map), ShadowToast.getTextOfLatestToast());
        GeoPoint end = route(screen).get(route(screen).size() - 1);
        float[] toCentre = new float[1];
        Location.distanceBetween(56.9490, 24.1080, end.getLatitude(), end.getLongitude(), toCentre);
        assertTrue(toCentre[0] < 150); // on the street next to the city centre

        far.setLatitude(56.9555);
        // A point inside the map but away from any street gives the not-found toast and no route
        // at all.
        far.setLongitude(24.0965); // on the map, far from any street
        screen.preferences.saveSerializable("to_direction_saved" + screen.appId, far);
        click(screen, R.id.open_gl_circle);
        generate(screen);
        assertEquals(screen.getString(R.string.routing_route_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(route(screen));
    }
}
