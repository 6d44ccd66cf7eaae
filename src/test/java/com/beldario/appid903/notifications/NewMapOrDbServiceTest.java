package com.beldario.appid903.notifications;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.beldario.appid903.R;
import com.beldario.appid903.preferences.SettingsActivity;
import com.beldario.appid903.testutil.Host;
import com.beldario.contentserver.ContentServer;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewMapOrDbServiceTest {

    /**
     * The refresh tells of nothing while the city is up to date, of the database once the
     * server has a newer one, and of the map once the server has a newer map.
     */
    @Test
    public void notifiesWhenTheServerHasANewerDatabaseOrMap() throws Exception {
        Host.installCity();
        Application app = RuntimeEnvironment.getApplication();
        assertNull(refresh(app));

        serve(app, "main.sql", "VALUES (12, 1717200000)", "VALUES (12, 1719800000)");
        Notification db = refresh(app);
        assertEquals(app.getString(R.string.new_version_db_is_available), db.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(SettingsActivity.class.getName(), shadowOf(db.contentIntent).getSavedIntent().getComponent().getClassName());

        serve(app, "server.properties", "map_time=1717200000", "map_time=1719800000");
        assertEquals(app.getString(R.string.new_offline_map_is_available),
                refresh(app).extras.getString(Notification.EXTRA_TITLE));
    }

    /** Runs the service as the daily alarm starts it; returns the update notification it posts, or null. */
    private static Notification refresh(Application app) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.cancelAll();
        Robolectric.buildIntentService(NewMapOrDbService.class, new Intent(app, NewMapOrDbService.class))
                .create().handleIntent();
        return shadowOf(manager).getNotification(0);
    }

    /** Points the app at a content server whose data has file changed from what the city has. */
    private static void serve(Application app, String file, String from, String to) throws Exception {
        File data = Files.createTempDirectory("server-data").toFile();
        FileUtils.copyDirectory(new File("stubs/server/data"), data);
        String text = FileUtils.readFileToString(new File(data, file), "UTF-8");
        assertTrue(text.contains(from));
        FileUtils.writeStringToFile(new File(data, file), text.replace(from, to), "UTF-8");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("content_server_url", new ContentServer(data).start(0).getUrl()).commit();
    }
}
