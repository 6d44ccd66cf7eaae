/*
 * Runs ConfigService the way a background start does. It checks that the service posts a
 * foreground notification as soon as it is created, before any work. After handleIntent finishes
 * on the test thread, the server's map borders and database build date are in the default
 * preferences as strings. A copy of the main JSON is also written under the maps folder's data
 * directory.
 */
package com.beldario.appid903.services;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.beldario.appid903.helper.Helper;
import com.beldario.appid903.testutil.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigServiceTest {

    /** Started in the background, the service shows itself and saves the server's main JSON. */
    @Test
    public void savesTheServersMainJson() throws Exception {
        Application app = Host.prepare();
        IntentServiceController<ConfigService> service =
                Robolectric.buildIntentService(ConfigService.class, new Intent(app, ConfigService.class)).create();
        // The notification is checked right after create, before the intent is handled.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        service.handleIntent();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("24.0960", prefs.getString("map_border_left", ""));
        assertEquals("56.9560", prefs.getString("map_border_top", ""));
        // The build date is stored under a key that ends in the city id 903.
        assertEquals("1717200000", prefs.getString("db_build_date_server_903", ""));
        assertTrue(new File(new Helper(app).getMobotexFolder() + "data/main_json_903").isFile());
    }
}
