/*
 * Opens the map screen and presses its map buttons in turn, checking the one Map found in the
 * screen's view tree after each press: zoom, centre, bearing and tilt. Zoom is checked against a
 * level read before the first press. The location step feeds a GPS fix to the shadowed
 * LocationManager before pressing my-position.
 */
package com.beldario.appid903.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.beldario.appid903.R;
import com.beldario.appid903.activities.MapScreen;
import com.beldario.appid903.activities.SearchGlActivity;
import com.beldario.appid903.j.ColorsManager;
import com.beldario.appid903.testutil.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.map.Map;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map buttons of the map screen drive its map. */
@RunWith(RobolectricTestRunner.class)
public class MapControlsViewTest {

    @Test
    public void zoomMyPositionCompassAnd3d() throws Exception {
        // A circle drawn from the resource keeps its colour while the map screen paints its buttons
        // the city's colour and the info window's close button white.
        GradientDrawable circle = (GradientDrawable) RuntimeEnvironment.getApplication().getResources().getDrawable(R.drawable.circle);
        SearchGlActivity screen = MapScreen.open();
        // Host.find walks the view tree depth first and returns the first MapView, so the test
        // fails with a null pointer if the screen has none.
        Map map = Host.find(screen.getWindow().getDecorView(), MapView.class).map();
        assertEquals(screen.getResources().getColor(R.color.LightBlue), circle.getColor().getDefaultColor());
        // getCurrent() takes the drawable for the button's present state, since the background may
        // be a state list rather than the circle itself.
        assertEquals(new ColorsManager(screen).getTitleColor(),
                ((GradientDrawable) screen.findViewById(R.id.open_gl_plus).getBackground().getCurrent()).getColor().getDefaultColor());
        // Later zoom checks are relative to this level: from 15, plus gives 16 and two minus
        // presses give 14, which is zoom - 1.
        int zoom = map.getMapPosition().getZoomLevel();

        screen.findViewById(R.id.open_gl_plus).performClick();
        assertEquals(zoom + 1, map.getMapPosition().getZoomLevel());
        screen.findViewById(R.id.open_gl_minus).performClick();
        screen.findViewById(R.id.open_gl_minus).performClick();
        assertEquals(zoom - 1, map.getMapPosition().getZoomLevel());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(56.9521);
        here.setLongitude(24.1132);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Runs the main-thread messages the simulated fix queued, so they have run before the
        // my-position press.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.open_gl_my_position).performClick();
        // The 1e-9 tolerance means the map must centre on the fix itself, not merely near it.
        assertEquals(56.9521, map.getMapPosition().getLatitude(), 1e-9);
        assertEquals(24.1132, map.getMapPosition().getLongitude(), 1e-9);

        // The user turned the map (a two-finger gesture on the renderer); the compass turns it north.
        map.setMapPosition(map.getMapPosition().setBearing(75));
        screen.findViewById(R.id.open_gl_compass).performClick();
        assertEquals(0, map.getMapPosition().getBearing(), 0);

        // Two presses must raise the tilt above zero and then return it to exactly zero.
        screen.findViewById(R.id.open_gl_3d).performClick();
        assertTrue(map.getMapPosition().getTilt() > 0);
        screen.findViewById(R.id.open_gl_3d).performClick();
        assertEquals(0, map.getMapPosition().getTilt(), 0);
    }
}
