/*
 * Copies a map folder's top-level entries and a separate database file into a destination as a
 * background task, publishing progress from 0 to 100. performTask first decides where the database
 * goes, then copies each map entry and publishes progress after each step. It returns true
 * whenever it completes. onFinish passes the result on to onEnd, which subclasses must implement.
 */
package com.beldario.appid903.helper;

import android.os.Environment;
import android.util.Log;

import java.io.File;

import org.apache.commons.io.FileUtils;

public abstract class CopyFolderTask extends SaneAsyncTask<Boolean> {

    private static String TAG = "CopyFolderTask";

    private File mapSource;
    private File destination;
    private File dbSource;
    private File defDbPath;

    public CopyFolderTask(File mapSource, File dbSource, File destination, File defDbPath) {
        this.mapSource = mapSource;
        this.dbSource = dbSource;
        this.destination = destination;
        this.defDbPath = defDbPath;
    }

    @Override
    public Boolean performTask() throws Throwable {
        Log.d(TAG, "performTask");
        File[] files = mapSource.listFiles();
        // The extra step stands for the database copy, so progress reaches 100 only after the
        // database and every map entry are done.
        int count = files.length + 1;
        // This is a substring test on path strings: any destination whose absolute path contains
        // the external storage root sends the database to defDbPath instead of to destination.
        if (destination.getAbsolutePath().contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            Log.d(TAG, "Need def db");
            // The check compares path strings, so the copy is skipped only when the database
            // file's parent folder string equals defDbPath exactly. This keeps the file from being
            // copied onto itself.
            if (!dbSource.getAbsoluteFile().getParent().equals(defDbPath.getAbsolutePath())) {
                Log.d(TAG, "defDbPath: " + defDbPath);
                FileUtils.copyFileToDirectory(dbSource, defDbPath);
            } else {
                Log.d(TAG, "Ooops. Path is same.");
            }
        } else {
            FileUtils.copyFileToDirectory(dbSource, destination);
        }
        // A float step, so with 7 files (count 8) it is 12.5 and the last progress value is 100.
        float progressStep = 100f / count;
        float progress = progressStep;
        publishProgress((int)progress);
        for (File file : files) {
            Log.d(TAG, "File: " + file.getAbsolutePath());
            // Directories are copied recursively into a subfolder of the same name, while plain
            // files land directly in destination.
            if (file.isDirectory()) {
                FileUtils.copyDirectory(file, new File(destination, file.getName()));
            } else {
                FileUtils.copyFileToDirectory(file, destination);
            }
            progress += progressStep;
            Log.d(TAG, "Progress: " + progress);
            publishProgress((int)progress);
        }
        return true;
    }

    @Override
    public void onCatch(Throwable throwable) {
        Log.d(TAG, "onCatch: " + throwable.getLocalizedMessage());
    }

    @Override
    public void onFinish(Boolean aBoolean) {
        super.onFinish(aBoolean);
        onEnd(aBoolean);
    }

    public abstract void onEnd(boolean success);
}
