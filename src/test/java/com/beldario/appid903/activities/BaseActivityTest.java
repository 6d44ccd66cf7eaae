/*
 * Stores one favourite place in the user table and opens the map screen with an intent holding a
 * latitude, longitude and zoom. It then checks that the offline map file loaded, that the camera
 * sits on that point, and that the favourite is the only marker.
 */
package com.beldario.appid903.activities;

import android.content.ContentValues;
import android.content.Intent;

import com.beldario.appid903.database.UserTable;
import com.beldario.appid903.testutil.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.core.MapPosition;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The map screen on an installed city: its offline map and the markers on it. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** The map file opens centred on the intent's point, with the saved favourite as a marker. */
    @Test
    public void opensOfflineMapOnIntentPointWithFavourites() throws Exception {
        Host.installCity();
        // The favourite lies about 350 metres from the intent's point: 0.0025 degrees of latitude
        // and 0.0035 degrees of longitude away.
        ContentValues favourite = new ContentValues();
        favourite.put("name", "Old Town Hall");
        favourite.put("latitude", 56.9475);
        favourite.put("longitude", 24.1065);
        favourite.put("favorite", 1);
        favourite.put("server_id", "77");
        favourite.put("app_id", "903");
        UserTable userTable = new UserTable(RuntimeEnvironment.getApplication());
        userTable.insert(favourite);
        userTable.closeDatabase();

        Intent intent = new Intent().putExtra("latitude", 56.95).putExtra("longitude", 24.11).putExtra("zoom", 15);
        SearchGlActivity screen = Robolectric.buildActivity(SearchGlActivity.class, intent).setup().get();
        MapView mapView = Host.find(screen.getWindow().getDecorView(), MapView.class);
        // Markers are added after setup, so the test waits for the first one before counting.
        Host.settle(() -> !screen.markers.isEmpty());

        MapFileTileSource source = (MapFileTileSource) mapView.map().getTileSource();
        // A non-null map info shows that the tile source has a map file behind it.
        assertNotNull(source.getMapInfo());
        MapPosition position = mapView.map().getMapPosition();
        // The tolerance of 1e-9 degrees means the position must be the intent's point exactly, not
        // merely close to it.
        assertEquals(56.95, position.getLatitude(), 1e-9);
        assertEquals(24.11, position.getLongitude(), 1e-9);
        assertEquals(15, position.getZoomLevel());
        assertEquals(1, screen.markers.size());
        // Each marker's uid holds a map of the place's fields, read here by its name key.
        assertEquals("Old Town Hall", ((HashMap<?, ?>) screen.markers.get(0).uid).get("name"));
    }
}
