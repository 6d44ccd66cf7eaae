/*
 * StartInitActivity builds the receiver with its helpers and sets the old and new hashes before
 * the download ends. When the matching DownloadManager broadcast arrives, onReceive checks the
 * download's status row with isSuccessful, then lets installDb move the file. The hash and the
 * update flag are saved only when both steps succeed. The Firebase event names the outcome and
 * whether the user is new or existing.
 */
package com.beldario.appid903.start;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.beldario.appid903.helper.DownloadHelper;
import com.beldario.appid903.helper.FirebaseUtil;
import com.beldario.appid903.helper.MyPreferencesManager;
import com.beldario.appid903.helper.Settings;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Receives the end of the main database download that StartInitActivity enqueued. On success it
 * moves Downloads/main.sqlite to the patch OBB path, where Settings.getDbFileName finds it, and
 * saves the server hash; in every case it then finishes the launch.
 */
public class StartDownloadReceiver extends BroadcastReceiver {

    private static final String TAG = "StartDownloadReceiver";

    private final StartInitActivity activity;
    private final DownloadHelper downloadHelper;
    private final MyPreferencesManager preferences;
    private final FirebaseUtil firebaseUtil;
    /**
     * An empty oldHash marks a first install. onReceive then logs new_user events; any other value
     * gives old_user events.
     */
    private String oldHash = "";
    private String newHash = "";

    public StartDownloadReceiver(StartInitActivity activity, DownloadHelper downloadHelper,
                                 MyPreferencesManager preferences, FirebaseUtil firebaseUtil) {
        this.activity = activity;
        this.downloadHelper = downloadHelper;
        this.preferences = preferences;
        this.firebaseUtil = firebaseUtil;
    }

    public void setOldHash(String oldHash) {
        this.oldHash = oldHash;
    }

    public void setNewHash(String newHash) {
        this.newHash = newHash;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
            Log.d(TAG, "ACTION_NOTIFICATION_CLICKED");
            // A tap on the download notification does not end the download, so it changes nothing
            // here.
            return;
        }
        long enqueue = downloadHelper.getEnqueue(DownloadHelper.DB);
        // Broadcasts for another enqueue id, or with no id (read as -1), are ignored and leave the
        // launch waiting.
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())
                || intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != enqueue) {
            return;
        }
        // For example, oldHash "" with a successful install logs "new_user_db_downloaded". A
        // failure with a stored hash logs "old_user_db_download_failed".
        String user = oldHash.isEmpty() ? "new_user" : "old_user";
        if (isSuccessful(enqueue) && installDb()) {
            // The hash is stored per app id, and is_db_need_update set to 0 marks the database as
            // current.
            preferences.saveStringPreferences("sqlite_hash_" + new Settings().getAppId(context), newHash);
            preferences.saveIntPreferences("is_db_need_update", 0);
            firebaseUtil.logEvent(user + "_db_downloaded", new Bundle());
        } else {
            firebaseUtil.logEvent(user + "_db_download_failed", new Bundle());
        }
        // finishLaunch runs after success and failure alike, once the preferences are written.
        activity.finishLaunch();
    }

    private boolean isSuccessful(long enqueue) {
        Cursor cursor = downloadHelper.getDownloadManager().query(new DownloadManager.Query().setFilterById(enqueue));
        if (cursor == null) {
            // A null cursor from the query counts as a failed download.
            return false;
        }
        // An empty cursor, or any status other than STATUS_SUCCESSFUL such as failed or paused,
        // gives false.
        boolean success = cursor.moveToFirst() && cursor.getInt(
                cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
        cursor.close();
        return success;
    }

    /**
     * Replaces the database at the patch OBB path with the downloaded file.
     */
    private boolean installDb() {
        File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "main.sqlite");
        File target = new File(activity.expansionFiles.getObbDBPath());
        try {
            // The old database is deleted before the move because moveFile does not overwrite an
            // existing target. If the move then throws, false is returned and that old file is
            // already gone.
            FileUtils.deleteQuietly(target);
            FileUtils.moveFile(downloaded, target);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "installDb: " + e);
            return false;
        }
    }
}
