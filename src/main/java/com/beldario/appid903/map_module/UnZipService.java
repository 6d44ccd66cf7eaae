/*
 * Unpacks a downloaded map archive from the public Downloads folder into the app's working folder
 * on the IntentService worker thread. onHandleIntent builds the path from the mapFileName extra
 * plus .zip, extracts each entry through unzipEntry, then deletes the archive and broadcasts a
 * finished action. The public static entryName holds the entry being extracted, an error text
 * after a failure, or an empty string once done. On an IOException the map folder for the current
 * app id and the archive are both removed.
 */
package com.beldario.appid903.map_module;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.beldario.appid903.R;
import com.beldario.appid903.activities.SplashActivity;
import com.beldario.appid903.helper.Helper;
import com.beldario.appid903.helper.NotificationHelper;
import com.beldario.appid903.helper.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class UnZipService extends IntentService {

    private NotificationHelper notificationHelper;
    private String mapFileName = "";
    public static String entryName = "";

    public UnZipService() {
        super("UnZipService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("UnZipService", "onCreate");
        notificationHelper = new NotificationHelper(this);

        // From Android O a started background service must run in the foreground, so a
        // notification with id 2 on channel channel_info is posted; it carries an intent for
        // SplashActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(UnZipService.this, SplashActivity.class);
            startForeground(2, notificationHelper.getNotification(getString(R.string.app_name), "", intent,
                    "channel_info", "Info", 1));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("UnZipService", "Start Service");
        // A missing extra or a missing archive ends this intent silently, with no broadcast.
        mapFileName = intent.getStringExtra("mapFileName");
        if (mapFileName == null) {
            return;
        }
        // Example: mapFileName offlineMap7 gives the path Downloads/offlineMap7.zip.
        String mapZipPath = android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOWNLOADS) + "/" + mapFileName + ".zip";
        File mapFile = new File(mapZipPath);

        // проверить, есть ли файл, а если нет - то остановить service
        if (!mapFile.exists()) {
            return;
        }

        Helper helper = new Helper(UnZipService.this);
        Log.d("UnZipService", "Start unzip: " + mapFile.getAbsolutePath());

        // try-with-resources closes the archive before the archive file is deleted below, on both
        // the success and the failure path.
        try (ZipFile zipFile = new ZipFile(mapFile)) {
            int numberMaxOfFiles = zipFile.size();
            int numberRatio = 0;

            Enumeration<? extends ZipEntry> e = zipFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry zipEntry = e.nextElement();
                // Set before extraction, so the value names the entry in progress.
                entryName = zipEntry.getName();
                unzipEntry(zipFile, zipEntry, helper.getMobotexFolder());
                numberRatio = 100 / numberMaxOfFiles;
            }

        } catch (IOException iException) {
            Toast.makeText(UnZipService.this, "Unzip error (IOException)", Toast.LENGTH_SHORT).show();
            Log.e("UnZipService", iException.getMessage());
            // Replaces the entry name so anyone reading entryName sees the failure text instead of
            // the last entry.
            entryName = "Unzip error. No free space.";

            // Removes the offlineMap<appId>-gh folder under the output folder, then the archive
            // itself.
            String appId = (new Settings()).getAppId(this);
            removeMap(appId);
            mapFile.delete();

            return;
        }
        // Cleared only on success; the failure path returns above and leaves the error text in
        // place.
        entryName = "";

        //delete zip file
        mapFile.delete();

        Log.d("UnZipService", "Unzip finished");
        // Sent only after every entry was written and the archive deleted.
        Intent i = new Intent("com.beldario.supermap.downloadfinished");
        sendBroadcast(i);

    }

    /**
     * Writes one entry below outputDirectory: directory entries only create folders, while file
     * entries also create missing parent folders before the bytes are copied.
     */
    private void unzipEntry(ZipFile zipFile, ZipEntry zipEntry, String outputDirectory) throws IOException {

        // reject entries that would be written outside the output directory
        File target = new File(outputDirectory, zipEntry.getName());
        // Comparing canonical paths with a trailing separator rejects names such as ../x that
        // resolve outside the folder, and sibling folders that merely share its prefix; the
        // IOException ends the whole extraction through the caller's catch.
        if (!target.getCanonicalPath().startsWith(new File(outputDirectory).getCanonicalPath() + File.separator)) {
            throw new IOException("Zip entry is outside of the target dir: " + zipEntry.getName());
        }

        if (zipEntry.isDirectory()) {
            File file = new File(outputDirectory, zipEntry.getName());
            if (!file.exists()) {
                createDir(file);
            }

            return;
        }

        File file = new File(outputDirectory, zipEntry.getName());
        if (!file.getParentFile().exists()) {
            Log.d("UnZipService", "outputFile.getParentFile() = " + file.getParentFile());
            createDir(file.getParentFile());
        }

        // Both streams close even if the copy fails; an IOException here propagates to
        // onHandleIntent.
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));
             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file))) {
            IOUtils.copy(bufferedInputStream, bufferedOutputStream);
        }
    }

    /**
     * mkdirs returns false when the folder already exists, so isDirectory is also checked; only a
     * real failure throws, and as a RuntimeException it is not caught by the IOException handler
     * in onHandleIntent.
     */
    private void createDir(File dir) {
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new RuntimeException("Can not create dir " + dir);
        }
        else {
            Log.d("UnZipService", "Zip directory is created");
        }
    }

    /**
     * Renames to an underscore-prefixed name with a random suffix from 0 to 99 before deleting,
     * which frees the original path as soon as the rename succeeds. Example: offlineMap7-gh
     * becomes _offlineMap7-gh42.
     */
    private void renameAndDeleteMap(File file) {
        File tmpFile = new File(file.getParent() + File.separator + "_" + file.getName() + new Random().nextInt(100));
        file.renameTo(tmpFile);
        deleteRecursive(tmpFile);
    }

    /**
     * Deletes children before the directory itself because File.delete removes only empty
     * directories.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null) {
            return;
        }

        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    private void removeMap(String appId) {
        String mapName = "offlineMap" + appId;
        // Example: app id 7 gives the map folder path followed by offlineMap7-gh/.
        String mapFolderPath = (new Helper(this)).getMobotexFolder() + mapName + "-gh/";

        File offlineMapFolderPath = new File(mapFolderPath);
        renameAndDeleteMap(offlineMapFolderPath);
    }
}
