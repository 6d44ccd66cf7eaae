package com.beldario.appid903.testutil;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.beldario.contentserver.ContentServer;

import java.io.File;

/**
 * Starts the content server stand-in (stubs/server) once per test JVM, on a free port, and points
 * the app at it: the default preference "content_server_url" that Settings.url reads.
 */
public final class TestContentServer {

    private static ContentServer server;

    private TestContentServer() {
    }

    /** Starts the server if it isn't running and sets "content_server_url" for this test's app. */
    public static synchronized ContentServer start(Context context) throws Exception {
        if (server == null) {
            server = new ContentServer(new File("stubs/server/data")).start(0);
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("content_server_url", server.getUrl()).commit();
        return server;
    }

    /**
     * Does the store's part for APK expansion files: puts the server's offline-map zip (offlineMap.url
     * of its main menu) where the app looks for its main OBB,
     * &lt;external storage&gt;/Android/obb/&lt;package&gt;/main.174.&lt;package&gt;.obb.
     */
    public static void installMainObb(Context context) throws Exception {
        String packageName = context.getPackageName();
        File obb = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + packageName + "/main.174." + packageName + ".obb");
        ContentServer running = start(context);
        DownloadManagerHost.fetch(running.getUrl() + running.getMapZipPath(), obb);
    }
}
