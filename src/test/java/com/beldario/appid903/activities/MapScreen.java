package com.beldario.appid903.activities;

import android.app.Activity;
import android.graphics.PointF;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import com.beldario.appid903.R;
import com.beldario.appid903.fragments.InfoWindowFragment;
import com.beldario.appid903.testutil.Host;

import org.oscim.core.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The user's hand on the map screen of the sample city: opening it, the search field, touches
 * on the map at a place, and its buttons and texts.
 */
public final class MapScreen {

    private MapScreen() {
    }

    /** Installs the city and opens the map screen as its launcher would. */
    public static SearchGlActivity open() throws Exception {
        Host.installCity();
        return Robolectric.buildActivity(SearchGlActivity.class).setup().get();
    }

    public static String text(SearchGlActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static void click(SearchGlActivity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        Host.settle(() -> true);
    }

    /** A finger tap on a row of the route panel's choice sheet. */
    public static void tapRow(SearchGlActivity screen, int row) throws Exception {
        RecyclerView rows = screen.findViewById(R.id.get_directions_drawer_rv);
        tap(rows.getLayoutManager().findViewByPosition(row));
    }

    /** A finger tap on the middle of the view, given to its window: whatever lies on top there takes it. */
    public static void tap(View view) throws Exception {
        int[] place = new int[2];
        view.getLocationInWindow(place);
        float x = place[0] + view.getWidth() / 2f;
        float y = place[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getPressedStateDuration(), TimeUnit.MILLISECONDS);
        Host.settle(() -> true);
    }

    /** Taps the search item of the action bar. */
    public static void openSearch(SearchGlActivity screen) throws Exception {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_search));
        Host.settle(() -> !screen.searchHelper.searching);
    }

    /** Types a query into the open search field and waits for the hits. */
    public static void type(SearchGlActivity screen, String query) throws Exception {
        ((EditText) screen.findViewById(R.id.search_view)).setText(query);
        Host.settle(() -> !screen.searchHelper.searching && screen.controlsLayout.suggestsView.getAdapter() != null);
    }

    /** Puts a finger on the map at the place and lifts it after pressMillis, as a tap or a long press. */
    public static void touch(SearchGlActivity screen, double latitude, double longitude, long pressMillis) {
        PointF point = screen.map.viewport().toScreenPoint(new GeoPoint(latitude, longitude));
        long down = SystemClock.uptimeMillis();
        screen.mapSurface.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        screen.mapSurface.dispatchTouchEvent(MotionEvent.obtain(down, down + pressMillis, MotionEvent.ACTION_UP, point.x, point.y, 0));
    }

    /** The info window of the screen. */
    public static InfoWindowFragment infoWindow(SearchGlActivity screen) {
        return (InfoWindowFragment) screen.getSupportFragmentManager().findFragmentByTag("InfoWindowActivity");
    }

    /** Waits until the info window is open and shows the title. */
    public static boolean infoWindowShows(SearchGlActivity screen, String title) throws Exception {
        return Host.settle(() -> infoWindow(screen).getSheetState() == 3
                && infoWindow(screen).getMarker() != null && title.equals(infoWindow(screen).getMarker().getName()));
    }

    /** Waits until the screen shows the text (its visible texts, in order, comma separated). */
    public static boolean shows(Activity screen, String text) throws Exception {
        return Host.settle(() -> Host.describe(screen).contains(text));
    }

    /** Waits until the map shows this many markers. */
    public static boolean hasMarkers(SearchGlActivity screen, int count) throws Exception {
        return Host.settle(() -> screen.markers.size() == count);
    }

    /**
     * Waits until the condition holds while the device's clock runs on (Picasso hands its
     * pictures over after a delay).
     */
    public static boolean whileTimePasses(BooleanSupplier condition) throws Exception {
        return Host.settle(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }
}
