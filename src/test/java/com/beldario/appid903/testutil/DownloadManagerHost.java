package com.beldario.appid903.testutil;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the host's part of Android's DownloadManager under Robolectric, whose shadow only queues the
 * requests: each queued request's URI is fetched over HTTP into its destination file, the request is
 * marked successful (or failed) in what DownloadManager.query returns, and ACTION_DOWNLOAD_COMPLETE
 * is broadcast with its id, so that the app's receivers (StartDownloadReceiver,
 * MapForgeDownloadReceiver) run for real.
 */
public final class DownloadManagerHost {

    private DownloadManagerHost() {
    }

    /**
     * Completes every download that is queued and not yet done, delivers the broadcasts on the
     * main looper, and returns how many there were.
     */
    public static int completeDownloads(Context context) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        List<Long> ids = new ArrayList<>();
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED) {
                    ids.add(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
                }
            }
        }
        for (long id : ids) {
            ShadowDownloadManager.ShadowRequest request =
                    Shadows.shadowOf(Shadows.shadowOf(manager).getRequest(id));
            try {
                long size = fetch(request.getUri().toString(), new File(request.getDestination().getPath()));
                request.setTotalSize(size);
                request.setBytesSoFar(size);
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                request.setStatus(DownloadManager.STATUS_FAILED);
            }
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return ids.size();
    }

    /** GETs url into file, making its folder; returns the file's length. */
    public static long fetch(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + connection.getResponseCode());
            }
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return file.length();
        } finally {
            connection.disconnect();
        }
    }
}
