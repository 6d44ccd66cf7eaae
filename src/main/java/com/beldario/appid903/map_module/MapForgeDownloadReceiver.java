/*
 * Reacts to the download manager's completion broadcast for a map file and reports each outcome as
 * a "map" analytics event. It looks up the status of the download id the DownloadHelper holds at
 * index 0. On success it updates the settings or download screen, starts UnZipService with the map
 * file name and unregisters itself. On failure it shows a no-free-space message, calls disable and
 * then enable on the download screen, and also unregisters. onReceive uses the activity and helper
 * fields, which only the three-argument constructor sets.
 */
package com.beldario.appid903.map_module;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import com.beldario.appid903.R;
import com.beldario.appid903.activities.DownloadActivity;
import com.beldario.appid903.helper.DownloadHelper;
import com.beldario.appid903.helper.FlurryUtil;
import com.beldario.appid903.helper.Settings;
import com.beldario.appid903.preferences.SettingsActivity;

import java.util.HashMap;
import java.util.Map;

public class MapForgeDownloadReceiver extends BroadcastReceiver {
    final String LOG_TAG = "MapForgeReceiver";

    Activity activity;
    DownloadHelper downloadHelper;
    String mapFileName;

    public MapForgeDownloadReceiver() {
    }

    public MapForgeDownloadReceiver(Activity activity, DownloadHelper downloadHelper, String mapFileName) {
        this.activity = activity;
        this.downloadHelper = downloadHelper;
        this.mapFileName = mapFileName;
    }


    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Log.d(LOG_TAG, "ACTION");
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            Log.d(LOG_TAG, "Download complete");
            DownloadManager.Query query = new DownloadManager.Query();
            // The id checked comes from the helper, not from the broadcast's extras, so any
            // completion broadcast runs this query against that one id.
            long enqueue = downloadHelper.getEnqueue(0);
            Log.d(LOG_TAG, "enqueue= " + enqueue);
            query.setFilterById(enqueue);
            Cursor c = downloadHelper.getDownloadManager().query(query);
            // An empty cursor (no row for that id) only logs an event, and the receiver stays
            // registered.
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                Log.d(LOG_TAG, "columnIndex= " + columnIndex);
                // Any status other than successful is reported as lack of free disk space.
                if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                    sentEvent("end download success");

                    Settings settings = new Settings();

                    settings.getAppId(context);
                    if (activity instanceof SettingsActivity){
                        SettingsActivity settingsActivity = (SettingsActivity)activity;
                        if (settingsActivity.vectorButton != null) {
                            // On the settings screen, the vector button is switched to its
                            // "delete" state and the map update alert is refreshed.
                            settingsActivity.vectorButton.setType("delete", 100, false, false);
                            settingsActivity.updateMapUpdateAlert();
                        }
                    }
                    sentEvent("start unzip through service");
                    Log.d("Test", "Start -1");
                    // The download screen starts its unzip watcher before the service is launched.
                    if (activity instanceof DownloadActivity) {
                        Log.d("Test", "Start 0");
                        ((DownloadActivity)activity).startUnzipWatcher();
                    }
                    Intent service = new Intent(activity, UnZipService.class);
                    service.putExtra("mapFileName", mapFileName);
                    activity.startService(service);
                    // Unregistering through the application context stops later broadcasts from
                    // launching a second unzip. unregisterReceiver throws if the receiver was not
                    // registered on that context.
                    activity.getApplicationContext().unregisterReceiver(this);

                } else {
                    sentEvent("end download with error");

                    Toast.makeText(context, context.getString(R.string.no_free_disk_space), Toast.LENGTH_LONG).show();

                    if (activity instanceof DownloadActivity) {
                        ((DownloadActivity)activity).disable();
                        ((DownloadActivity)activity).enable();
                    }
                    activity.getApplicationContext().unregisterReceiver(this);
                }
            } else {
                sentEvent("end download, cursor is null");
            }
            // The cursor is closed on every path through the completion branch.
            c.close();
        }
        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Log.d(LOG_TAG, "ACTION_NOTIFICATION_CLICKED");
        }
    }


    /**
     * Each outcome is sent under the "map" event as the value of the "vector" parameter.
     */
    private void sentEvent(String outcome) {
        Map<String, String> params = new HashMap<>();
        params.put("vector",outcome);
        FlurryUtil.logEvent("map", params);
    }


}
