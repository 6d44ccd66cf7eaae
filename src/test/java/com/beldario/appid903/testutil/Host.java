package com.beldario.appid903.testutil;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldario.appid903.start.StartActivity;

import org.oscim.android.MapView;
import org.oscim.core.MapPosition;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's and the user's part around the app under Robolectric: mounted storage with room,
 * the permissions the user grants, the content server stand-in, the passing of time for the app's
 * background work, and the screens that the app starts.
 */
public final class Host {

    private Host() {
    }

    /** A device with mounted storage, free space and granted permissions, pointed at the content server. */
    public static Application prepare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        TestContentServer.start(app);
        return app;
    }

    /**
     * Lets the app's background work, main-thread messages and downloads run until the condition
     * holds (or 30 s pass); returns the condition's last value.
     */
    public static boolean settle(BooleanSupplier until) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            DownloadManagerHost.completeDownloads(app);
            if (until.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** Waits for the next screen the app starts and creates it as Android would; null if none comes. */
    public static Activity nextScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        if (!settle(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null)) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /**
     * Installs the city as the start screen does on a first run (map from the main OBB, database
     * download), without going on to the map screen.
     */
    public static void installCity() throws Exception {
        TestContentServer.installMainObb(prepare());
        runStartScreen();
    }

    /** Runs the start screen until it finishes, without going on to the screen it starts next. */
    public static Activity runStartScreen() throws Exception {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        settle(start::isFinishing);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return start;
    }

    /** What a screen shows: its visible texts and, on the map screen, the map. */
    public static String describe(Activity screen) {
        List<String> texts = new ArrayList<>();
        collectTexts(screen.getWindow().getDecorView(), texts);
        String shown = screen.getClass().getSimpleName() + " " + texts;
        MapView mapView = find(screen.getWindow().getDecorView(), MapView.class);
        if (mapView != null) {
            MapPosition position = mapView.map().getMapPosition();
            shown += String.format(java.util.Locale.US, "%n  map: centre %.5f, %.5f zoom %d, %d layers",
                    position.getLatitude(), position.getLongitude(), position.getZoomLevel(), mapView.map().layers().size());
            if (mapView.map().getTileSource() instanceof MapFileTileSource) {
                shown += ", map file dated " + ((MapFileTileSource) mapView.map().getTileSource()).getMapInfo().mapDate;
            }
        }
        return shown;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
