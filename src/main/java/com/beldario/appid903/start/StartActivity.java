package com.beldario.appid903.start;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

/**
 * The start screen: asks for storage access where the device needs it, loads the main JSON, then
 * runs the copy chain (map from the OBB, world map, database check and download) and opens the
 * map screen.
 */
public class StartActivity extends StartJsonActivity {

    private static final int STORAGE_PERMISSION_REQUEST = 545;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The OBB files, the mobotex folder and the database download all need external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
        } else {
            loadMainMenu();
        }
    }

    /**
     * The chain runs whatever the answer; without the permission checkAndDownload ends the launch
     * without a download.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == STORAGE_PERMISSION_REQUEST) {
            loadMainMenu();
        }
    }

    @Override
    protected void onMainJsonReady() {
        Log.d("StartActivity", "onMainJsonReady");
        // StartAssetsActivity's copy-map step; it goes on to copyWorldMap, copyDb and checkDbUpdate.
        copyMapFromAssets();
    }
}
