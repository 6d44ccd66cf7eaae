/*
 * Tracks one system DownloadManager download, chosen by object type, and mirrors its progress into
 * the UI. The download id for each type is read from MyPreferencesManager, so the download must
 * already be enqueued and its id saved under the matching key. isDownloading is a one-shot status
 * check. startProgress starts a background thread that polls once a second and posts percentages
 * to the UI thread. The loop ends through the shared volatile downloading flag, which
 * stopProgress, completion or a vanished download clears.
 */
package com.beldario.appid903.helper;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid903.menu.DownloadButton;

public class ProgressManager {
    DownloadManager dm;
    Activity activity;
    MyPreferencesManager myPreferencesManager;
    final String LOG_TAG = "ShowProgress";

    public ProgressManager(Activity activity, MyPreferencesManager myPreferencesManager) {
        this.activity = activity;
        dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        this.myPreferencesManager = myPreferencesManager;
    }

    /**
     * Written by the caller's thread and by the polling thread, hence volatile; stopProgress takes
     * effect at the next loop check, so one more poll can still run after the current sleep.
     */
    public volatile boolean downloading = false;

    public void stopProgress() {
        downloading = false;
    }

    public boolean isDownloading(final int objectType) {
        DownloadManager.Query query = new DownloadManager.Query();
        final long enqueue = getEnqueue(objectType);
        Log.d(LOG_TAG, "enqueue = " + enqueue);
        query.setFilterById(enqueue);

        Cursor cursor = dm.query(query);

        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

            // Only a running download counts; pending, paused, failed or finished downloads and an
            // id with no row all return false.
            if(status == DownloadManager.STATUS_RUNNING) {
                cursor.close();
                return true;
            }
        }
        cursor.close();
        return false;
    }

    public void startProgress(final ProgressBar progressBar, final TextView textProgress, final DownloadButton button, final int objectType) {
        downloading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (downloading) {
                    // Sleeping before the first query means no progress appears during the first
                    // second.
                    SystemClock.sleep(1000);
                    DownloadManager.Query query = new DownloadManager.Query();
                    // The id is reread on every pass, so a new download saved under the same key
                    // is followed without restarting the thread.
                    long enqueue = getEnqueue(objectType);
                    Log.d(LOG_TAG, "enqueue = " + enqueue);
                    query.setFilterById(enqueue);

                    Cursor cursor = dm.query(query);

                    if (cursor != null && cursor.moveToFirst()) {
                        final int bytes_downloaded = cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        final int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                        if (cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                            downloading = false;
                        }

                        // With no total size there is nothing to divide by; the cursor is closed
                        // here because continue skips the close at the end of the loop.
                        if (bytes_total == 0) {
                            cursor.close();
                            continue;
                        }

                        // Multiplying by 100L keeps the product in long, since an int would
                        // overflow once more than about 21 MB had arrived; 2,500,000 of 10,000,000
                        // bytes gives 25.
                        final int dl_progress = (int) ((bytes_downloaded * 100L) / bytes_total);
                        activity.runOnUiThread(new Runnable() {
                            public void run() {


                                // Each view updates only while bytes remain, so at completion the
                                // views keep the last partial percentage.
                                if(button != null && bytes_downloaded != bytes_total) {
                                    button.setType("cancel", dl_progress, false, false);
                                }


                                if(progressBar != null && bytes_downloaded != bytes_total) {
                                    progressBar.setProgress(dl_progress);
                                }

                                if(textProgress != null && bytes_downloaded != bytes_total) {
                                    textProgress.setText(dl_progress + "%");
                                }
                            }
                        });

                    } else {
                        // When the id has no row, for example because the download was removed,
                        // polling stops.
                        downloading = false;
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }).start();
    }

    private long getEnqueue(int objectType) {
        // Any type other than VECTOR_MAP and RASTER_MAP falls through to the db key.
        if(objectType == DownloadHelper.VECTOR_MAP) {
            return myPreferencesManager.loadLongPreferences("download_helper_enqueue_vector");
        } else if(objectType == DownloadHelper.RASTER_MAP) {
            return myPreferencesManager.loadLongPreferences("download_helper_enqueue_raster");
        } else {
            return myPreferencesManager.loadLongPreferences("download_helper_enqueue_db");
        }
    }
}
