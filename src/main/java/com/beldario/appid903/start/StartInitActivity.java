/*
 * Runs at app start, decides whether the offline SQLite database must be downloaded, and then
 * either opens SearchGlActivity or just closes. onCreate builds the shared helpers and reads the
 * stored hash kept under "sqlite_hash_" plus the app id. A subclass fills mainJson (or leaves it
 * null) and calls checkDbUpdate, which picks between finishing at once, the new-user path and a
 * forced update. Downloads go through checkAndDownload, which probes the URL off the main thread
 * and registers the download receiver before starting. Each branch that gives up or skips the
 * download ends in finishLaunch, which the finishing flag limits to one run.
 */
package com.beldario.appid903.start;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid903.R;
import com.beldario.appid903.activities.SearchGlActivity;
import com.beldario.appid903.database.MarkersTable;
import com.beldario.appid903.helper.DownloadHelper;
import com.beldario.appid903.helper.FirebaseUtil;
import com.beldario.appid903.helper.Helper;
import com.beldario.appid903.helper.MyPreferencesManager;
import com.beldario.appid903.helper.ProgressManager;
import com.beldario.appid903.helper.Settings;
import com.beldario.appid903.objects.MyGeoPoint;
import com.beldario.appid903.search.StartHelper;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

import org.json.simple.JSONObject;

/**
 * Startup activity that decides whether the SQLite database must be downloaded before handing off
 * to SearchGlActivity. Subclasses fill mainJson with the main JSON and then call checkDbUpdate.
 */
public class StartInitActivity extends Activity {

    protected String appId = "";
    /**
     * Set by the first finishLaunch call, so later calls from other branches or from
     * checkFatalError do nothing.
     */
    protected boolean finishing = false;
    private StartDownloadReceiver downloadReceiver;
    protected MyPreferencesManager preferences;
    protected ProgressBar dbProgressBar;
    protected TextView dbProgressText;
    protected TextView statusView;
    protected ProgressManager progressManager;
    protected FirebaseUtil firebaseUtil;
    /**
     * Taken from mainJson's "sqlite_hash" entry; stays null when that entry is missing, and
     * saveHash then stores nothing.
     */
    private String sqliteHash;
    protected float dbSizeServer;
    protected JSONObject mainJson;
    public DownloadHelper downloadHelper;
    public android.support.v4.util.LogWriter logWriter = new android.support.v4.util.LogWriter("StartInitActivity");
    protected StartHelper expansionFiles;
    private ProgressBar progressBar;
    /**
     * Read in onCreate; an empty string means no hash is stored for this app id, which
     * checkDbUpdate and finishLaunch treat as a new user.
     */
    protected String savedHash = "";
    private Intent intent;
    /**
     * Set when the main JSON could not be fetched over the network; checkAndDownload then skips
     * the download.
     */
    protected boolean noInternet = false;
    private Helper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);

        firebaseUtil = new FirebaseUtil();

        appId = new Settings().getAppId(this);
        helper = new Helper(this);
        preferences = new MyPreferencesManager(this);

        // updateZipStatus posts to the UI thread so it can be called from any thread; the null
        // check covers calls made before statusView is assigned further down in onCreate.
        expansionFiles = new StartHelper(this, appId, preferences) {
            @Override
            public void updateZipStatus(final String status) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (statusView != null) {
                            statusView.setText(String.format("Unzip: %s", status));
                        }
                    }
                });
            }
        };
        progressManager = new ProgressManager(this, preferences);
        progressBar = (ProgressBar) findViewById(R.id.start_progressBar);
        dbProgressBar = (ProgressBar) findViewById(R.id.start_progressBarDb);
        dbProgressText = (TextView) findViewById(R.id.start_progressBarDb_int);

        // Built once here and filled with extras only in finishLaunch.
        intent = new Intent(this, SearchGlActivity.class);

        statusView = (TextView) findViewById(R.id.start_launchstatus);

        downloadHelper = new DownloadHelper(this);
        downloadReceiver = new StartDownloadReceiver(this, downloadHelper, preferences, firebaseUtil);
        String key = "sqlite_hash_" + appId;
        savedHash = preferences.loadStringPreferences(key);
        // The receiver gets the stored hash now; the server's hash follows in checkDbUpdate once
        // mainJson is known.
        downloadReceiver.setOldHash(savedHash);
    }

    /**
     * Four outcomes: a null mainJson finishes at once; an empty savedHash goes to prepareNewUser;
     * a stored hash with "is_db_need_update" equal to 1 downloads again; any other flag value
     * finishes without downloading. Example: savedHash "abc" and flag 0 leads straight to
     * finishLaunch.
     */
    protected void checkDbUpdate() {
        Log.d("StartInitActivity", "Проверяем, что с БД");
        // Separate analytics events tell first launches from returning ones.
        if (savedHash.equals("")) {
            firebaseUtil.logEvent("start_checkIsDbUpdateNeed", new Bundle());
        } else {
            firebaseUtil.logEvent("start_old_checkIsDbUpdateNeed", new Bundle());
        }
        // Loaded before branching because both download paths pass it on to checkAndDownload.
        dbSizeServer = preferences.loadFloatPreferences("db_size_server");
        String sqliteUrl = new Settings().getSqliteUrl(this);
        if (mainJson == null) {
            Log.d("StartInitActivity", "Есть json, но нет БД");
            finishLaunch();
        } else {
            // toString accepts a hash stored as a JSON number as well as a string.
            Object o = mainJson.get("sqlite_hash");
            if (o != null) {
                sqliteHash = o.toString();
            }
            if (sqliteHash != null) {
                downloadReceiver.setNewHash(sqliteHash);
            }
            if (savedHash.equals("")) {
                Log.d("StartInitActivity", "newUserCase");
                prepareNewUser(sqliteUrl);
            } else {
                // Only the exact value 1 forces a download; saveHash resets it to 0.
                if (preferences.loadIntPreferences("is_db_need_update") == 1) {
                    checkAndDownload(dbSizeServer, sqliteUrl);
                } else {
                    Log.d("StartInitActivity", "oldHash: " + savedHash);
                    finishLaunch();
                }
            }
        }
    }

    /**
     * SearchGlActivity is started only when the calling intent's "is_need_easymap_activity" extra
     * is true; otherwise this activity just closes.
     */
    protected void finishLaunch() {
        if (!finishing) {
            finishing = true;
            progressBar.setProgress(100);
            preferences.saveIntPreferences("map_setting_type_user", 2);
            boolean isNeedEasymap = getIntent().getBooleanExtra("is_need_easymap_activity", false);
            boolean isNeedRefresh = getIntent().getBooleanExtra("refresh_map", false);
            intent.putExtra("refresh_map", isNeedRefresh);

            // The point is unpacked into four separate extras; the cast expects the extra to be a
            // MyGeoPoint.
            Serializable s = getIntent().getSerializableExtra("my_geo_point");
            if (s != null) {
                MyGeoPoint myGeoPoint = (MyGeoPoint) s;
                intent.putExtra("zoom", myGeoPoint.getZoom());
                intent.putExtra("label", myGeoPoint.getLabel());
                intent.putExtra("latitude", myGeoPoint.getLatitude());
                intent.putExtra("longitude", myGeoPoint.getLongitude());
            }

            if (isNeedEasymap) {
                Log.d("StartInitActivity", "Start MainActivity");
                try {
                    intent.putExtra("map_trigger", "offline_map");
                    // Tells SearchGlActivity whether this launch was a first one, using the same
                    // empty-hash test as checkDbUpdate.
                    if (savedHash.equals("")) {
                        intent.putExtra("is_new_from_start", true);
                    } else {
                        intent.putExtra("is_old_from_start", true);
                    }
                    startActivity(intent);
                    finish();
                } catch (IllegalArgumentException e) {
                    Log.e("StartInitActivity", "" + e.getMessage());
                }
            } else {
                finish();
            }
            // The receiver is registered only in handleResult, so on paths that never reached it
            // unregisterReceiver throws IllegalArgumentException, which is ignored.
            if (downloadReceiver != null) {
                try {
                    unregisterReceiver(downloadReceiver);
                } catch (IllegalArgumentException e) {
                    // receiver was not registered
                }
            }
        }
    }

    /**
     * Storing the hash and clearing the update flag together makes the next checkDbUpdate take the
     * finishLaunch branch, unless the flag is set to 1 again.
     */
    private void saveHash() {
        if (sqliteHash != null && !sqliteHash.equals("")) {
            String key = "sqlite_hash_" +
                new Settings().getAppId(StartInitActivity.this);
            preferences.saveStringPreferences(key, sqliteHash);
            preferences.saveIntPreferences("is_db_need_update", 0);
        }
    }

    /**
     * When getAPKExpansionFiles("patch") returns a non-empty string no download is made; the
     * server hash is recorded as current and launch finishes.
     */
    private void prepareNewUser(String sqliteUrl) {
        String patchExpansionFiles = expansionFiles.getAPKExpansionFiles("patch");
        if (patchExpansionFiles.isEmpty()) {
            checkAndDownload(dbSizeServer, sqliteUrl);
        } else {
            saveHash();
            finishLaunch();
        }
    }

    /**
     * Guards run in order: no network, missing storage permission on Android 6 and later where it
     * is granted at run time, then an empty URL; each ends the launch without downloading.
     */
    protected void checkAndDownload(final float dbSize, final String sqliteUrl) {
        Log.d("StartInitActivity", "sqliteUrl: " + sqliteUrl);
        if (noInternet) {
            Log.d("StartInitActivity", "Skip downloading, bad internet connection");
            finishLaunch();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                finishLaunch();
                return;
            }
        }
        if (sqliteUrl == null || sqliteUrl.equals("")) {
            finishLaunch();
        } else {
            new AsyncTask<String, Void, Object>() {

                @Override
                protected Object doInBackground(String... o) {
                    return checkUrl(o);
                }

                @Override
                protected void onPostExecute(Object o) {
                    handleResult((Boolean) o);
                }

                // Makes a GET to the first URL and closes the body at once, since only the status
                // matters; any 2xx status gives true, anything else or an IOException gives false.
                // It never returns null, so the Boolean in handleResult is never null.
                protected Boolean checkUrl(String... url) {
                    final OkHttpClient client = new OkHttpClient();
                    try {
                        Request request = new Request.Builder()
                            .url(url[0])
                            .build();
                        Response response = client.newCall(request).execute();
                        response.body().close();
                        if (response.isSuccessful()) {
                            return true;
                        } else {
                            return false;
                        }
                    } catch (IOException e) {
                        return false;
                    }
                }

                // Runs on the main thread through onPostExecute.
                protected void handleResult(Boolean result) {
                    Log.d("StartInitActivity", "onPostExecute");
                    if (result) {
                        if (helper.isHaveFreeSpaceForDb(preferences)) {
                            IntentFilter filter = new IntentFilter();
                            filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                            filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
                            // Registering before continueDownload ensures the completion broadcast
                            // cannot arrive before the receiver is listening.
                            registerReceiver(downloadReceiver, filter);
                            continueDownload(dbSize, sqliteUrl);
                        } else {
                            Toast.makeText(StartInitActivity.this, "Error. No free space. You need: " + helper.getDbSize(preferences) / 1024L / 1024L + " Mb.", Toast.LENGTH_LONG).show();
                            finishLaunch();
                            firebaseUtil.logEvent("new_user_db_noFreeSpace", new Bundle());
                        }
                    } else {
                        finishLaunch();
                    }
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sqliteUrl);
        }
    }

    /**
     * If startDownloadSQLite throws IllegalStateException, the launch is finished; otherwise
     * progressManager polls the DB download into the progress bar and text, stopping in onPause
     * and restarting in onResume.
     */
    private void continueDownload(final float dbSize, final String sqliteUrl) {

        Log.d("StartInitActivity", "continueDownload");
        firebaseUtil.logEvent("new_user_db_continueDownload", new Bundle());

        try {
            logWriter.flush();
            downloadHelper.startDownloadSQLite(sqliteUrl);
        } catch (IllegalStateException e) {
            Log.e("StartInitActivity", e.getMessage());
            finishLaunch();
        }
        dbProgressBar.setVisibility(View.VISIBLE);
        dbProgressText.setVisibility(View.VISIBLE);
        progressManager.startProgress(dbProgressBar, dbProgressText, null, DownloadHelper.DB);
    }


    /**
     * Touches a view, so callers must be on the main thread.
     */
    protected void setStatus(final String text) {
        statusView.setText(text);
    }

    /**
     * Throws RuntimeException when the markers table is missing. With at least one row it finishes
     * the launch; with an empty table nothing further happens here.
     */
    protected void checkFatalError() {
        firebaseUtil.logEvent("fatal_error", new Bundle());
        MarkersTable markersTable = new MarkersTable(this,
            new Settings().getDbFileName(this, "StartInitActivity"));
        if (!markersTable.isTableExists()) {
            throw new RuntimeException();
        }
        // Only the id column is read, since only the row count is used.
        SparseArray<HashMap<String, String>> markers = markersTable.select(new String[]{
            "id",
        });
        // Closed before finishLaunch so the database is not left open when this activity ends.
        markersTable.closeDatabase();
        if (markers.size() > 0 && !finishing) {
            finishLaunch();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts polling on every resume, including the first one after onCreate before any
        // download has begun.
        progressManager.startProgress(dbProgressBar, dbProgressText, null, DownloadHelper.DB);
    }

    @Override
    public void onPause() {
        super.onPause();
        progressManager.stopProgress();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen left while the database download runs must not keep its receiver.
        try {
            unregisterReceiver(downloadReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }
    }
}
