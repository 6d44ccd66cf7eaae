/*
 * Queues map and database downloads into the public Downloads folder through the system
 * DownloadManager, and keeps each queued download's id in preferences, one slot per object type.
 * When the caller asks for Wi-Fi only, beginDownload may first ask the user whether to download
 * over any network. startDownload then removes an old file of the same name, checks free space and
 * the storage permission, and enqueues the request. The stored ids let getEnqueue and stopDownload
 * find the right download later. The downloading flag is set on enqueue and cleared by
 * stopDownload.
 */
package com.beldario.appid903.helper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.beldario.appid903.R;

import java.io.File;

public class DownloadHelper {

    private DownloadManager downloadManager;
    private Activity activity;
    private final String LOG_TAG = "DownloadHelper";
    private MyPreferencesManager myPreferencesManager;

    /**
     * Set true by makeDownloadRequest and cleared only by stopDownload; nothing in this class
     * clears it when a download finishes.
     */
    private boolean downloading = false;
    /**
     * The object type picks the preferences key for a download id. VECTOR_MAP and RASTER_MAP have
     * their own keys, and any other value, not only DB, uses the db key.
     */
    public static final int VECTOR_MAP = 0;
    public static final int RASTER_MAP = 1;
    public static final int DB = 2;

    public DownloadHelper(Activity activity) {
        this.activity = activity;
        this.downloadManager = (DownloadManager) this.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        this.myPreferencesManager = new MyPreferencesManager(this.activity);
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    /**
     * size is compared with bytes of free space, so it is given in bytes. Returns false when a
     * check or the request fails. Returns true both when the download is queued and when the
     * no-Wi-Fi dialog is shown, before the user has answered it.
     */
    public boolean beginDownload(final float size, final String url, final String fileName, final int objectType, boolean onlyWifi) {

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = null;
        if (cm != null) {
             wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        // The dialog appears only when Wi-Fi info exists and is not connected. If the system gives
        // no Wi-Fi info, the download goes ahead as requested.
        if (onlyWifi && wifiInfo != null && !wifiInfo.isConnected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.default_no_wifi));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Choosing OK runs the download with onlyWifi false, so the request may use
                    // any network. Its result is not passed back to beginDownload's caller.
                    startDownload(size, url, fileName, false, objectType);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
            return true;
        } else {
            // The caller's choice holds: Wi-Fi only when onlyWifi is true, any network otherwise.
            return startDownload(size, url, fileName, onlyWifi, objectType);
        }
    }

    public boolean isDownloading() {
        return downloading;
    }

    private boolean startDownload(float size, String url, String fileName, boolean onlyWifi, int objectType) {
        // Any earlier file with this name is removed before the checks run, so it is gone even if
        // the space or permission check then fails.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        if (file.exists()) {
            file.delete();
        }
        if (!isHaveFreeSpace(size)) {
            return false;
        }
        if (!checkWriteToStoragePermission()) {
            return false;
        }
        return makeDownloadRequest(url, fileName, onlyWifi, objectType);
    }

    private boolean checkWriteToStoragePermission() {
        // Runtime permission checks exist only from API 23 on; below that the permission is
        // granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(activity, "Error. No access to SD card. Check permissions.", Toast.LENGTH_LONG).show();
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    private boolean makeDownloadRequest(String url, String fileName, boolean onlyWifi, int objectType) {
        Uri uri = null;
        // A null or empty url leaves uri null, and the method returns false without building a
        // request.
        if (url != null && !url.equals("")) {
            try {
                uri = Uri.parse(url);
            } catch (Exception ignore) {
            }
        }
        if (uri == null) {
            return false;
        }
        DownloadManager.Request request = new DownloadManager.Request(uri);
        try {
            // DownloadManager throws IllegalStateException here when the external Downloads folder
            // can't be found or created. That case is reported with the same storage error
            // message.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        } catch (java.lang.IllegalStateException e) {
            Toast.makeText(activity, "Error. No access to SD card. Check permissions.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (onlyWifi) {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        }
        request.setTitle(activity.getString(R.string.app_name));
        // enqueue returns the download id, which is saved under the type's key so getEnqueue and
        // stopDownload can find it later. A new download of the same type overwrites the earlier
        // id.
        long enqueue = downloadManager.enqueue(request);
        saveEnqueue(enqueue, objectType);
        downloading = true;
        return true;
    }

    private boolean isHaveFreeSpace(float size) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            // Both values are widened to long before they are multiplied, so large storage sizes
            // do not overflow an int.
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            long available = blockSize * availableBlocks;
            //Check space
            if (available < size * 2) {
                showNoSpaceAlert(available, size);
                return false;
            }
        } else {
            Toast.makeText(activity, "Error. SD card is disconnected", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void showNoSpaceAlert(long available, float mapSize) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Both figures are shown in Mb by dividing bytes by 1024 twice. The required amount, twice
        // the size, is shown with two decimals. The available amount uses integer division, so it
        // is rounded down to whole Mb.
        builder.setMessage(activity.getString(R.string.map_no_space_1) +
                String.format("%.2f", (mapSize * 2) / 1024 / 1024) + " Mb, " +
                activity.getString(R.string.map_no_space_2) + available / 1024 / 1024 + " Mb");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    private void saveEnqueue(long enqueue, int objectType) {
        if (objectType == VECTOR_MAP) {
            Log.d(LOG_TAG, "saved vector enqueue= " + enqueue);
            myPreferencesManager.saveLongPreferences("download_helper_enqueue_vector", enqueue);
        } else if (objectType == RASTER_MAP) {
            Log.d(LOG_TAG, "saved raster enqueue= " + enqueue);
            myPreferencesManager.saveLongPreferences("download_helper_enqueue_raster", enqueue);
        } else {
            Log.d(LOG_TAG, "saved db enqueue= " + enqueue);
            myPreferencesManager.saveLongPreferences("download_helper_enqueue_db", enqueue);
        }
    }

    /**
     * Returns whatever loadLongPreferences gives for the type's key; what that is when nothing was
     * saved is up to MyPreferencesManager.
     */
    public long getEnqueue(int objectType) {
        if (objectType == VECTOR_MAP) {
           return myPreferencesManager.loadLongPreferences("download_helper_enqueue_vector");
        } else if (objectType == RASTER_MAP) {
            return myPreferencesManager.loadLongPreferences("download_helper_enqueue_raster");
        } else {
            return myPreferencesManager.loadLongPreferences("download_helper_enqueue_db");
        }
    }

    /**
     * Clears the flag and removes the download whose id was saved for this type, which also
     * cancels it if it is still running.
     */
    public void stopDownload(int objectType) {
        downloading = false;
        downloadManager.remove(getEnqueue(objectType));
    }

    //Start download of the SQLite db
    public void startDownloadSQLite(String url) {
        // Unlike beginDownload, this skips the network, space and permission checks, always saves
        // to main.sqlite and leaves the downloading flag unchanged. It stores its id under the db
        // key, so stopDownload(DB) cancels it.
        Log.d(LOG_TAG, "fileUrl: " + url);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS, "main.sqlite");
        request.setTitle(activity.getString(R.string.app_name));
        long enqueue = downloadManager.enqueue(request);
        myPreferencesManager.saveLongPreferences("download_helper_enqueue_db", enqueue);
    }
}
