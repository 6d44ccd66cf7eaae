/*
 * Runs the asset-copying steps of start-up as a chain: the map, then the world map, then the
 * database check that ends in checkDbUpdate. Long copies run on the AsyncTask thread pool, and
 * each next step starts from onPostExecute on the main thread. Every step sends an analytics
 * event, with a "start_old_" name when savedHash is non-empty.
 */
package com.beldario.appid903.start;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.beldario.appid903.R;

public class StartAssetsActivity extends StartInitActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * && binds tighter than ||, so the map copy is skipped when the map exists and is valid, or
     * when there is no free space. For example, a missing map on a full device goes straight to
     * copyWorldMap.
     */
    protected void copyMapFromAssets() {
        Log.d("StartAssetsActivity","copyMapFromAssets");
        if (savedHash.equals("")) {
            firebaseUtil.logEvent("start_copyMapFromAssets", new Bundle());
        } else {
            firebaseUtil.logEvent("start_old_copyMapFromAssets", new Bundle());
        }
        // Skip copying the map when a valid one is present or there is no room for it
        if (expansionFiles.checkIsMapExists() &&
                expansionFiles.checkIsMapFilesValid() ||
                !expansionFiles.isHaveFreeSpace()){
            copyWorldMap();
        } else {
            copyMapAsync();
        }
    }

    private void copyWorldMap() {
        Log.d("StartAssetsActivity","copyWorldMap");
        if (savedHash.equals("")) {
            firebaseUtil.logEvent("start_copyWorldMap", new Bundle());
        } else {
            firebaseUtil.logEvent("start_old_copyWorldMap", new Bundle());
        }
        // The world map is copied only when it is missing. Either way the chain reaches copyDb.
        if (!expansionFiles.checkIsWorldMapExists()) {
            copyWorldMapAsync();
        } else {
            copyDb();
        }
    }

    private void copyDb() {
        if (savedHash.equals("")) {
            firebaseUtil.logEvent("start_copyDbFromAssets", new Bundle());
        } else {
            firebaseUtil.logEvent("start_old_copyDbFromAssets", new Bundle());
        }
        Log.d("StartAssetsActivity","copyDb");
        checkDbUpdate();
    }

    private void copyWorldMapAsync() {
        Log.d("StartAssetsActivity","copyWorldMapAsync");
        // doInBackground runs on a pool thread. onPostExecute runs on the main thread, so the next
        // step starts only after the copy has returned.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                expansionFiles.copyWorldMap();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                copyDb();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
    private void copyMapAsync() {
        Log.d("StartAssetsActivity","copyMapAsync");
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                expansionFiles.copyMap();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Null checked here because statusView may not be set when the copy finishes.
                if (statusView != null) {
                    statusView.setText(R.string.start_begin_receive_data);
                }
                copyWorldMap();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
}
