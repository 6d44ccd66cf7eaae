/*
 * Abstract layer over BaseActivity that adds the offline map download flow and keeps the download
 * toolbar in sync with whether the map file exists. onCreate finds the toolbar, button and
 * progress bar, registers an unzip receiver for a fixed broadcast action and calls enable. enable
 * hides the toolbar when storage permission is held and the map file exists, and otherwise shows
 * the expected size and resets the button. initialize checks permission 544, releases the current
 * map, then opens an existing map, copies it in the background from the OBB, or registers a
 * download receiver and starts the zip download. onResume re-runs enable, restarts progress
 * polling and unzips a finished download whose size matches the stored expected size.
 */
package com.beldario.appid903.activities;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.beldario.appid903.R;
import com.beldario.appid903.callbacks.ActionHandler;
import com.beldario.appid903.helper.DownloadHelper;
import com.beldario.appid903.helper.ProgressManager;
import com.beldario.appid903.helper.Settings;
import com.beldario.appid903.helper.UnZipHelper;
import com.beldario.appid903.helper.UnzipReceiver;
import com.beldario.appid903.helper.V4Helper;
import com.beldario.appid903.map_module.MapForgeDownloadReceiver;
import com.beldario.appid903.map_module.UnZipService;
import com.beldario.appid903.menu.DownloadButton;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public abstract class DownloadActivity extends BaseActivity implements ActionHandler {

    protected DownloadHelper downloadHelper;
    protected DownloadButton downloadButton;
    public android.support.v4.util.LogWriter logger = new android.support.v4.util.LogWriter("DownloadGlActivity");
    private ProgressManager progressManager;
    private MapForgeDownloadReceiver downloadReceiver;
    private LinearLayout downloadToolbar;
    private UnzipReceiver unzipReceiver;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        downloadToolbar = (LinearLayout) findViewById(R.id.open_gl_download_toolbar);
        downloadButton = (DownloadButton) findViewById(R.id.open_gl_download_btn);
        progressBar = (ProgressBar) findViewById(R.id.open_gl_download_pb);
        downloadButton.setBackGround(titleColor);
        downloadButton.setOnMapDownload(this);
        progressManager = new ProgressManager(this, preferences);
        downloadHelper = new DownloadHelper(this);

        // Registered on the activity context here and unregistered in onDestroy, unlike the
        // download receiver, which is registered on the application context.
        IntentFilter filter = new IntentFilter("com.beldario.supermap.downloadfinished");
        unzipReceiver = new UnzipReceiver(this);
        registerReceiver(unzipReceiver, filter);

        enable();
    }

    // установка параметров кнопки скачивания/запуска карты
    public void updateDownloadButton() {
        Log.d("DownloadGlActivity", "readyToDownload");
        Log.d("DownloadGlActivity", "isObbMapExist: " + startHelper
                .isObbMapExist());
        Log.d("DownloadGlActivity", "checkIsMapExists: " + startHelper
                .checkIsMapExists());
        // The button type is "startDownload", with flags for whether an OBB map and the map exist;
        // the click listener gets the folder made from the map name plus "-gh/".
        downloadButton.setType("startDownload", 0, startHelper
                .isObbMapExist(), startHelper.checkIsMapExists());
        progressBar.setProgress(0);
        String mapName = getOfflineMapName();
        // путь к папке карты
        File mapPath = new File(helper.getMobotexFolder() + mapName + "-gh/");
        downloadButton.setMyOnClickListener(this, mapPath);
    }

    @Override
    public void enable() {
        Log.d("DownloadGlActivity", "checkBtn");
        // Both conditions are needed: without storage permission the file check is skipped and the
        // toolbar stays visible even if the map is on disk.
        if (hasStoragePermission() && isOfflineMapExists()) {
            Log.d("DownloadGlActivity", "Offline map exist");
            downloadToolbar.setVisibility(View.GONE);
            return;
        }

        Log.d("DownloadGlActivity", "Offline map NOT exist");
        showMapSize();
        downloadToolbar.setVisibility(View.VISIBLE);
        updateDownloadButton();
    }

    /**
     * A new thread polls UnZipService.entryName once a second and mirrors it into statusText. It
     * stops when the name is empty or equals the no-free-space message. The first 1 s sleep gives
     * the unzip a moment to set a name; if it is still empty, the loop ends at once. Any
     * exception, including interruption, ends the watcher and is logged.
     */
    public void startUnzipWatcher() {
        Log.d("Test", "Start 1");
        Thread unzipThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("Test", "Start 2");
                try {
                    Thread.sleep(1000);
                    while (true) {
                        if (UnZipService.entryName.equals("")) {
                            break;
                        }
                        Log.d("Test", "entryName: " + UnZipService.entryName);
                        Thread.sleep(1000);
                        // The posted runnable reads entryName again when it runs, so the label can
                        // show a newer entry than the one just logged.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (statusText != null) {
                                    statusText.setText(String.format("Unzip: %s", UnZipService.entryName));
                                }
                            }
                        });

                        if (UnZipService.entryName.equals("Unzip error. No free space.")) {
                            break;
                        }
                    }
                } catch (Exception ex) {
                    Log.e("DownloadGlActivity", ex.getMessage());
                }
            }
        });
        unzipThread.start();
    }

    /**
     * Converts the stored size to megabytes with two decimals, e.g. "10485760" shows as "10.00
     * Mb"; an unparsable value shows a toast and "0.00 Mb". The format uses the default locale, so
     * the decimal mark may be a comma.
     */
    private void showMapSize() {
        String sizeString = preferences.loadStringPreferences("offline_map_file_size_v3");
        float sizeBytes;
        try {
            sizeBytes = Float.parseFloat(sizeString);

        } catch (NumberFormatException e) {
            sizeBytes = 0;
            Toast toast = Toast.makeText(this, "Map size error", Toast.LENGTH_SHORT);
            toast.show();
        }
        float bytesInMb = 1024f * 1024f;
        String finalMbString = String.format("%.2f", sizeBytes / bytesInMb);
        finalMbString = finalMbString + " Mb";
        if (statusText != null) {
            statusText.setText(finalMbString);
        }
    }

    @SuppressWarnings("deprecation")
    private void releaseMapViews() {
        // The map fields are inherited; layers are cleared before the map is destroyed, and each
        // step is skipped when its field is null.
        if (mapSurface != null) {
            mapSurface.destroyDrawingCache();
        }
        if (map != null) {
            map.layers().clear();
            map.destroy();
        }
    }

    @Override
    public void initialize() {
        Log.d("DownloadGlActivity", "startDownload");
        // When permission 544 is not yet granted this returns, and onRequestPermissionsResult
        // calls initialize again after a grant.
        if (!checkPermission(544)) {
            return;
        }

        releaseMapViews();

        // The current map is released first, so an existing file is reopened from the offline path
        // and the toolbar is then hidden by enable.
        if (isOfflineMapExists()) {
            openMap(getOfflineMapPath());
            enable();
            return;
        }

        // A map shipped in the OBB is copied instead of downloaded.
        if (startHelper.isObbMapExist()) {
            copyMapAsync();
        } else {
            String mapName = getOfflineMapName();
            String mapUrl;
            downloadReceiver = new MapForgeDownloadReceiver(this, downloadHelper, mapName);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
            getApplicationContext().registerReceiver(downloadReceiver, intentFilter);

            mapUrl = getMapUrl();
            Log.d("DownloadGlActivity", "url: " + mapUrl);
            float fileSize = getExpectedFileSize();
            // The zip is named after the map, the same name unzipIfDownloaded later looks for in
            // the public Downloads folder; progress is shown only when beginDownload returns true.
            if (downloadHelper.beginDownload(fileSize, mapUrl, mapName + ".zip",
                    0, true)) {
                showDownloadProgress();
            }
        }
    }

    /**
     * The copy runs on the thread pool instead of the default serial executor, and onPostExecute
     * opens the map and refreshes the toolbar on the UI thread.
     */
    private void copyMapAsync() {
        Log.d("DownloadGlActivity", "copyMapAsync");
        AsyncTask<Void, Void, Void> copyTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                startHelper.copyMap();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                openMap(getOfflineMapPath());
                enable();
            }
        };
        copyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Example: a stored "maps/city.zip" becomes "maps/city-v4.zip" when V4Helper requires v4 for
     * this appId and "maps/city-v3.zip" otherwise, before Settings.url builds the final address;
     * every ".zip" in the string is replaced.
     */
    private String getMapUrl() {
        String mapUrl;
        mapUrl = preferences.loadStringPreferences("offline_map_url");
        if (V4Helper.isMapMustV4(appId)) {
            mapUrl = mapUrl.replace(".zip", "-v4.zip");
        } else {
            mapUrl = mapUrl.replace(".zip", "-v3.zip");
        }
        return Settings.url(mapUrl);
    }

    @Override
    public void disable() {
        progressManager.stopProgress();
        downloadHelper.stopDownload(0);
    }

    public void showDownloadProgress() {
        // While the download runs, the button switches to the "cancel" type.
        progressManager.startProgress(progressBar, null, downloadButton, DownloadHelper.VECTOR_MAP);
        downloadButton.setType("cancel", 0, false, false);
    }

    @Override
    public void onResume() {
        Log.d("DownloadGlActivity", "onResume");
        super.onResume();
        // enable runs before progress polling restarts, then a download that finished while paused
        // is unzipped.
        enable();
        progressManager.startProgress(progressBar, null,
                downloadButton, DownloadHelper.VECTOR_MAP);

        unzipIfDownloaded();
    }

    private void unzipIfDownloaded() {
        String mapName = getOfflineMapName();
        final File zipFile = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), mapName + ".zip");

        // "Finished" means no download is in progress and the unpacked map file is still missing.
        boolean downloadIsFinished = !progressManager.isDownloading(DownloadHelper.VECTOR_MAP) && !isOfflineMapExists();

        // распаковываем архив, если он скачан полностью
        if (downloadIsFinished && zipFile.exists() && zipFile.length() == getExpectedFileSize()) {

            UnZipHelper unzipDownloadedFile = new UnZipHelper();
            unzipDownloadedFile.unzipFile(this, zipFile, null, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        progressManager.stopProgress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (unzipReceiver != null)
            unregisterReceiver(unzipReceiver);
    }

    /**
     * Reads the same key as showMapSize and returns 0 for a null, empty or unparsable value
     * instead of throwing.
     */
    private float getExpectedFileSize() {
        String expectedFileSizeString = preferences.loadStringPreferences("offline_map_file_size_v3");
        float expectedFileSize = 0;
        if (expectedFileSizeString != null && !expectedFileSizeString.equals("")) {
            try {
                expectedFileSize = Float.parseFloat(expectedFileSizeString);
            } catch (NumberFormatException ignored) {
            }
        }
        return expectedFileSize;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a grant for code 544, storage is prepared and the download flow restarts. A denial
        // shows a dialog that cannot be cancelled, whose Help button opens a Russian or English
        // FAQ page chosen by the device language.
        if (requestCode == 544) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                prepareStorage();
                initialize();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("No permission to read external storage.");
                builder.setPositiveButton("Help", (dialog, which) -> {
                    if (Locale.getDefault().getLanguage().equals("ru")) {
                        networkChecker.openUrl(this, "http://maps-vendor.example/ru/site/faq");
                    } else {
                        networkChecker.openUrl(this, "http://maps-vendor.example/en/site/faq");
                    }
                });
                builder.setNegativeButton("OK", (dialog, which) -> {

                });
                builder.setCancelable(false);
                builder.show();
            }
        }
    }

    @Override
    SparseArray<HashMap<String, String>> getOptionalParams() {
        return null;
    }
}
