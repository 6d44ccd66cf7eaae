/*
 * onHandleIntent walks the server ids in order. For each one it looks up the marker's icon_url in
 * the markers table of the database file Settings names, then passes a non-empty URL through
 * Settings.url to download, which writes into the app's pics folder. One OkHttpClient and one
 * table connection serve the whole batch, and the table is closed after the loop. onCreate first
 * starts the foreground notification with id 4.
 */
package com.beldario.appid903.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid903.activities.SplashActivity;
import com.beldario.appid903.database.MarkersTable;
import com.beldario.appid903.helper.Helper;
import com.beldario.appid903.helper.NotificationHelper;
import com.beldario.appid903.helper.Settings;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Caches the pictures of the markers named by the "server_ids" extra: each marker's icon_url from
 * the main database is downloaded to &lt;mobotex&gt;/pics/&lt;appId&gt;/&lt;serverId&gt;.jpg, the file
 * MarkerIconHelper draws. Pictures already cached are not fetched again.
 */
public class DownloadPicsService extends IntentService {

    private static final String TAG = "DownloadPicsService";

    public DownloadPicsService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        new NotificationHelper(this).startForeground(this, 4, new Intent(this, SplashActivity.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ArrayList<String> serverIds = intent.getStringArrayListExtra("server_ids");
        if (serverIds == null) {
            // An intent without the list has nothing to fetch, so the service ends at once.
            return;
        }
        Settings settings = new Settings();
        File folder = new File(new Helper(this).getMobotexFolder() + "pics/" + settings.getAppId(this));
        MarkersTable markersTable = new MarkersTable(this, settings.getDbFileName(this, TAG));
        OkHttpClient client = new OkHttpClient();
        for (String serverId : serverIds) {
            File file = new File(folder, serverId + ".jpg");
            SparseArray<HashMap<String, String>> rows = markersTable.select(new String[]{"icon_url"},
                    "server_id = ?", new String[]{serverId});
            // An id with no marker row is skipped. Otherwise only the first row's icon_url is
            // used.
            if (file.exists() || rows.size() == 0) {
                continue;
            }
            String iconUrl = rows.get(0).get("icon_url");
            // A null or empty icon_url creates no file, so a later run looks the id up again.
            if (iconUrl != null && !iconUrl.isEmpty()) {
                download(client, Settings.url(iconUrl), file);
            }
        }
        markersTable.closeDatabase();
    }

    /**
     * Writes to a ".part" file first, so an interrupted download leaves no broken picture behind.
     */
    private void download(OkHttpClient client, String url, File file) {
        // For serverId 42 this is 42.jpg.part, next to 42.jpg.
        File part = new File(file.getPath() + ".part");
        try {
            Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            // A non-2xx reply writes nothing and leaves the id to a later run.
            if (response.isSuccessful()) {
                FileUtils.copyInputStreamToFile(response.body().byteStream(), part);
                FileUtils.moveFile(part, file);
            }
            response.close();
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "download " + url + ": " + e);
            FileUtils.deleteQuietly(part);
        }
    }
}
