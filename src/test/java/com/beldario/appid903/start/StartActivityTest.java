/*
 * Covers two ways the start screen ends a launch without a database. In the first test, the
 * content server URL points at a port with nothing listening. The first run takes the main JSON
 * cached in the maps folder, and once that file is deleted it takes the one bundled in the app.
 * The map still ends up installed, with no database name or hash stored. In the second test, the
 * screen's database download is marked failed and completion is broadcast. The screen then
 * finishes into SearchGlActivity, again with no database stored.
 */
package com.beldario.appid903.start;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.beldario.appid903.activities.SearchGlActivity;
import com.beldario.appid903.helper.DownloadHelper;
import com.beldario.appid903.helper.Helper;
import com.beldario.appid903.helper.Settings;
import com.beldario.appid903.testutil.Host;
import com.beldario.appid903.testutil.TestContentServer;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start screen's error paths: the first run without the server, and a database download that fails. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void offlineFirstRunTakesTheCachedJsonThenTheAssetsAndEndsWithoutDb() throws Exception {
        Application app = Host.prepare();
        TestContentServer.installMainObb(app);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Port 0 picks a free port, and the socket closes when the try ends. Connections to that
        // port are then refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            prefs.edit().putString("content_server_url", "http://127.0.0.1:" + closed.getLocalPort()).commit();
        }
        // the server's copy an earlier run kept in the maps folder, its preferences since cleared
        File cached = new File(new Helper(app).getMobotexFolder() + "data/main_json_903");
        FileUtils.writeStringToFile(cached, "{\"latitude_center\": \"56.9500\", \"sqlite_hash\": \"0\"}", "UTF-8");

        // The cached file's latitude, 56.9500, is taken because the server cannot be reached.
        assertTrue(Host.runStartScreen().isFinishing());
        assertEquals("56.9500", prefs.getString("latitude_center", ""));
        assertTrue(cached.delete());
        assertTrue(Host.runStartScreen().isFinishing());
        // With no cache, the bundled JSON gives 56.9490 and a left border of 24.0960.
        assertEquals("56.9490", prefs.getString("latitude_center", ""));
        assertEquals("24.0960", prefs.getString("map_border_left", ""));

        assertTrue(new File(new Helper(app).getMapPath()).isFile());
        assertEquals("", new Settings().getDbFileName(app, "test"));
        assertEquals("", prefs.getString("sqlite_hash_903", ""));
    }

    @Test
    public void failedDbDownloadEndsTheLaunchOnTheMapScreenWithoutDb() throws Exception {
        Application app = Host.prepare();
        TestContentServer.installMainObb(app);
        // This extra asks the screen to continue to the map screen when the launch ends.
        StartActivity start = Robolectric.buildActivity(StartActivity.class,
                new Intent().putExtra("is_need_easymap_activity", true)).setup().get();
        // the device's download manager gives up on the queued database download
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Waits for the screen to queue its first request, up to 300 rounds of 100 ms, or about 30
        // seconds, idling the main looper each round.
        for (int i = 0; i < 300 && shadowOf(manager).getRequestCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // The id the screen stored for its database download picks the request to fail.
        long id = start.downloadHelper.getEnqueue(DownloadHelper.DB);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        request.setStatus(DownloadManager.STATUS_FAILED);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling delivers the completion broadcast, so the screen's receiver handles the failure
        // before the checks below.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(start.isFinishing());
        assertEquals(SearchGlActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", new Settings().getDbFileName(app, "test"));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("sqlite_hash_903", ""));
    }
}
