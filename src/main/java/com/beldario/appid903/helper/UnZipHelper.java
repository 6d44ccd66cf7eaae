/*
 * Extracts a downloaded zip archive into the folder from Helper.getMobotexFolder on a background
 * AsyncTask and reports percentage progress to optional views. On success it deletes the archive
 * and tells a DownloadActivity host to refresh. Each entry goes through unzipEntry, which resolves
 * its path with resolveEntry, so an entry that resolves outside the output folder aborts the
 * extraction. Any exception makes the task return null, in which case the archive is kept and no
 * completion steps run.
 */
package com.beldario.appid903.helper;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid903.activities.DownloadActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class UnZipHelper {
    static final String LOG_TAG = "UnZipHelper";

    public void unzipFile(final Activity activity, File file, final ProgressBar progressBar, final TextView textProgress) {

        AsyncTask<File, Integer, Integer> unzipTask = new AsyncTask<File, Integer, Integer>() {

            @Override
            protected Integer doInBackground(File... params) {
                Log.d(LOG_TAG, "Start unzip");

                try {
                    ZipFile zipFile = new ZipFile(params[0]);

                    int size = zipFile.size();
                    Enumeration<? extends ZipEntry> entries = zipFile.entries();

                    int i = 0;
                    // Entries unpack into the mobotex folder, where the map screen looks for the
                    // map (the archive itself lies in Downloads).
                    String outputDir = new Helper(activity).getMobotexFolder();
                    try {
                        while (entries.hasMoreElements()) {
                            unzipEntry(zipFile, entries.nextElement(), outputDir);

                            // from 0 to 100
                            i = i + 100 / size;
                            publishProgress(i);
                        }
                    } finally {
                        // Closed in finally so the archive is released even when an entry fails.
                        zipFile.close();
                    }
                } catch (IOException ex) {
                    Log.d(LOG_TAG, "IOException", ex);
                    // Null marks failure: onPostExecute returns early on it, and the archive is
                    // not deleted.
                    return null;
                } catch (Exception ex) {
                    Log.d(LOG_TAG, "Exception", ex);
                    return null;
                }

                File file = params[0];
                // Reached only after every entry has been written.
                file.delete();
                return 1;
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                // Both views must be present; if either is null, no progress is shown.
                if (progressBar != null && textProgress != null) {
                    progressBar.setProgress(progress[0]);
                    textProgress.setText(progress[0] + "%");
                }
            }

            @Override
            protected void onPostExecute(Integer i) {
                Log.d(LOG_TAG, "Finished unzip");
                if(i == null)
                    return;

                Map<String, String> params = new HashMap<>();
                params.put("vector", "unzip through activity finished");
                FlurryUtil.logEvent("map", params);

                // These are the same three calls in the same order as in UnzipReceiver: re-enable
                // the activity, reapply its current state, then report that the unzip has
                // finished.
                if (activity instanceof DownloadActivity) {
                    ((DownloadActivity) activity).enable();
                    ((DownloadActivity) activity).applyState(((DownloadActivity) activity).getState());
                    ((DownloadActivity) activity).onUnzipFinished();
                }
            }
        };

        // From Honeycomb on, plain execute runs tasks one at a time on a shared serial executor,
        // so the thread pool lets this unzip run alongside other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            unzipTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
        else
            unzipTask.execute(file);
    }

    private static void unzipEntry(ZipFile zipfile, ZipEntry entry,
                                   String outputDir) throws IOException {

        // A directory entry only creates its folder; the files inside it arrive as separate
        // entries.
        if (entry.isDirectory()) {
            File dir = resolveEntry(outputDir, entry.getName());
            if (!dir.exists()) {
                createDir(dir);
            }
            return;
        }

        File file = resolveEntry(outputDir, entry.getName());
        // Parent folders are created when needed because an archive may list a file before its
        // directory entry, or without one.
        if (!file.getParentFile().exists()) {
            createDir(file.getParentFile());
        }

        BufferedInputStream inputStream = new BufferedInputStream(zipfile
                .getInputStream(entry));
        BufferedOutputStream outputStream = new BufferedOutputStream(
                new FileOutputStream(file));

        try {
            IOUtils.copy(inputStream, outputStream);
        } finally {
            // Both streams are closed even when the copy throws.
            outputStream.close();
            inputStream.close();
        }
    }

    private static File resolveEntry(String outputDir, String name) throws IOException {
        // Both paths are made canonical so ".." segments and symbolic links are resolved before
        // the comparison; with base /data/map the entry "../x" becomes /data/x and is rejected,
        // while "a/b" becomes /data/map/a/b and passes.
        File base = new File(outputDir == null ? "" : outputDir).getCanonicalFile();
        File file = new File(outputDir, name).getCanonicalFile();
        // The separator is appended so that a sibling such as /data/mapX does not pass as lying
        // inside /data/map.
        if (!file.equals(base) && !file.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + name);
        }
        return file;
    }

    private static void createDir(File dir) {
        // mkdirs also returns false for a folder that already exists, so callers check exists
        // first; the RuntimeException is caught by the general catch in doInBackground and ends
        // the unzip as a failure.
        if (!dir.mkdirs()) {
            throw new RuntimeException("Can not create dir " + dir);
        }
    }
}
