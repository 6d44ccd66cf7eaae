/*
 * Prepares the offline map data at start-up. It copies the bundled world map from assets into app
 * storage and unpacks the main expansion archive into the helper's map folder. It also checks that
 * extracted map files match their .md5 companions and that external storage has room for them, and
 * it reads the stored database version. Subclasses implement updateZipStatus, which is called with
 * each file entry's name as it is extracted. appId selects the map folder name, so updateAppId
 * must be called before the map checks if the id changes.
 */
package com.beldario.appid903.search;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.beldario.appid903.database.DbManager;
import com.beldario.appid903.database.VersionTable;
import com.beldario.appid903.helper.FlurryUtil;
import com.beldario.appid903.helper.Helper;
import com.beldario.appid903.helper.MyPreferencesManager;
import com.beldario.appid903.helper.Settings;
import com.beldario.appid903.helper.V4Helper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public abstract class StartHelper {

    public static final String TAG = "StartHelper";
    private static final String MAIN = "main";
    public static final String PATCH = "patch";

    private Context context;
    private String appId = "";
    private Helper helper;
    private MyPreferencesManager myPreferencesManager;

    public StartHelper(Context context, String appId, MyPreferencesManager myPreferencesManager) {
        this.appId = appId;
        this.context = context;
        helper = new Helper(context);
        this.myPreferencesManager = myPreferencesManager;
    }

    public void updateAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Streams the asset in 1024-byte chunks into filesDir/world.map. A successful copy makes
     * checkIsWorldMapExists return true.
     */
    public void copyWorldMap() {

        InputStream ins = null;
        OutputStream out = null;
        try {

            ins = context.getAssets().open("world.map");
            String mapPath = context.getFilesDir() + File.separator + "world.map";
            out = new FileOutputStream(mapPath);

            byte[] buf = new byte[1024];
            int len;
            while ((len = ins.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            out.flush();
            out.close();
            ins.close();

        } catch (IOException e) {
            Log.d(TAG, "IOException");
            // A part-copied file would pass checkIsWorldMapExists, so it is removed for the next
            // start to copy again.
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(ins);
            new File(context.getFilesDir(), "world.map").delete();
        }
    }

    /**
     * Only checks that the file exists, not its size or contents.
     */
    public boolean checkIsWorldMapExists() {
        File file = new File(context.getFilesDir() + File.separator + "world.map");
        if (file.exists()) {
            Log.d(TAG, "World map exist");
            return true;
        } else {
            return false;
        }
    }

    /**
     * For appId "5" this checks for the folder offlineMap5-gh in the helper's folder and the file
     * offlineMap5.map inside it; both must exist.
     */
    public boolean checkIsMapExists() {

        File fileMap = new File(helper.getMobotexFolder() + "offlineMap" + appId + "-gh");

        if (fileMap.isDirectory()) {

            File file = new File(helper.getMobotexFolder() + "offlineMap" + appId + "-gh" + "/offlineMap" + appId + ".map");

            if (file.exists()) {
                Log.d(TAG, "Map exist");
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * The checks run in a fixed order. A folder that is not a directory also reaches the final
     * return true, so absence must be detected with checkIsMapExists. An unreadable listing or a
     * folder without any .md5 file counts as valid, a V3 map where V4 is required counts as
     * invalid, and then every data file must have a pair and every digest must match.
     */
    public boolean checkIsMapFilesValid() {

        File fileMap = new File(helper.getMobotexFolder() + "offlineMap" + appId + "-gh");

        if (fileMap.isDirectory()) {

            File[] files = fileMap.listFiles();

            if (files == null) {
                Log.d(TAG, "No folder");
                return true;
            }

            if (V4Helper.isMapMustV4(appId) && !V4Helper.isV4Map(appId, helper.getMobotexFolder())) {

                Log.d(TAG, "Map should be V4, but this is V3 map.");
                return false;
            }

            // This returns before the pairing rule, so a folder without any .md5 files passes the
            // check.
            if (!isHaveMd5Files(files)) {

                Log.d(TAG, "No md5 files");
                return true;
            }

            if (!isAllFilesHavePair(files)) {

                Log.d(TAG, "Not all files have pair");
                return false;
            }

            for (File file : files) {

                if(file.getAbsolutePath().endsWith(".md5")) {

                    try {

                        File mapFile = new File(file.getAbsolutePath().replace(".md5", ""));

                        // The .md5 text is compared exactly with 32 lowercase hex digits, so a
                        // trailing newline or uppercase digits count as a mismatch. A null digest
                        // from calculateMD5 never equals the text, so it also fails.
                        if(!FileUtils.readFileToString(file).equals(calculateMD5(mapFile))) {

                            Log.d(TAG, "Invalid md5. Sent md5: " + FileUtils.readFileToString(file) + ", generated md5: " + calculateMD5(mapFile) + ". File: " + mapFile.getAbsolutePath());
                            return false;
                        }

                    } catch (Exception e) {
                        // This catches both read failures of the .md5 file and the
                        // RuntimeException thrown by calculateMD5 on a read error, so either one
                        // makes the folder invalid.
                        FlurryUtil.onError(TAG, "checkIsMapFilesValid", e);
                        Log.d(TAG, "Invalid md5: " + e.getMessage());
                        return false;
                    }
                }
            }
        }

        Log.d(TAG, "Md5 is valid !!!");

        return true;
    }

    /**
     * Only data files are checked for a companion. An orphan .md5 whose data file is missing
     * passes here and later fails because calculateMD5 returns null for the missing file.
     */
    private boolean isAllFilesHavePair(File[] files) {

        for (File file : files) {

            if (!file.getAbsolutePath().endsWith(".md5") && !new File(file.getAbsolutePath() + ".md5").exists()) {
                return false;
            }
        }

        return true;
    }

    private boolean isHaveMd5Files(File[] files) {

        for (File file : files) {

            if(file.getAbsolutePath().endsWith(".md5")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null when MD5 is unavailable or the file cannot be opened, and throws a
     * RuntimeException if reading fails partway.
     */
    private String calculateMD5(File updateFile) {

        MessageDigest digest;

        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {

            Log.e(TAG, "Exception while getting digest", e);
            return null;
        }

        InputStream is;

        try {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {

            Log.e(TAG, "Exception while getting FileInputStream", e);
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;

        try {

            while((read = is.read(buffer)) > 0) {

                digest.update(buffer, 0, read);
            }

            byte[] md5sum = digest.digest();
            // The signum of 1 keeps the digest positive, but toString drops leading zeros. For
            // example, a digest starting with byte 0x0a gives 31 hex digits, and the next line
            // pads it back to 32 with '0'.
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            output = String.format("%32s", output).replace(' ', '0');
            return output;

        } catch (IOException e) {

            throw new RuntimeException("Unable to process file for MD5", e);

        } finally {

            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception on closing MD5 input stream", e);
            }
        }
    }

    /**
     * Copies new map to mobotex folder
     */
    public void copyMap() {

        // getAPKExpansionFiles returns an empty path when no archive is found, and new File("")
        // does not exist, so nothing is extracted in that case.
        String expansionPath = getAPKExpansionFiles(MAIN);
        Log.d(TAG, "expansionPath: " + expansionPath);

        File fileObb = new File(expansionPath);

        if(!fileObb.exists()) {
            Log.d(TAG, "Map not copied");
        }

        if (fileObb.exists()) {

            if (startUnZip(fileObb)) {
                Log.d(TAG, "Map copied success");
            } else {
                Log.d(TAG, "Map not copied");
            }
        }

    }

    public boolean isObbMapExist() {
        String expansionPath = getAPKExpansionFiles(MAIN);
        File fileObb = new File(expansionPath);
        Log.d(TAG, "expansionFile: " + fileObb);
        Log.d(TAG, "expansionFile.exists(): " + fileObb.exists());
        if (fileObb.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Extract the zip file
     * @return true if the operation success, false otherwise
     */
    private boolean startUnZip(File fileObb) {

        if (unzipFile(fileObb, helper.getMobotexFolder())) {
            return true;
        }

        return false;
    }

    /**
     * Requires free space of at least 1.5 times the stored map size, in bytes. A stored size of
     * 104857600 (100 MB) needs 157286400 bytes free. The logs print the available and required
     * space in megabytes.
     */
    public boolean isHaveFreeSpace() {

        float mapSize = getMapDataSize();

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){

            StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long availBlocks = fs.getAvailableBlocks();
            long blockSize = fs.getBlockSize();
            long size = availBlocks * blockSize;

            Log.d(TAG, "Всего места: " + (size / 1024 / 1024));
            Log.d(TAG, "Нужно места: " + ((mapSize / 1024f / 1024f) * 1.5));

            if (size < (mapSize * 1.5)) {
                return false;
            } else {
                return true;
            }

        } else {

            // An unmounted card shows a toast and counts as not enough space.
            Toast.makeText(context, "Error. SD card is disconnected", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * A missing, empty or non-numeric preference gives 0, which makes isHaveFreeSpace pass
     * whenever storage is mounted.
     */
    private float getMapDataSize() {

        float size = 0.0f;
        String fileSize = myPreferencesManager.loadStringPreferences("offline_map_file_size_v3");

        if (fileSize != null && !fileSize.equals("")) {

            try {
                size= Float.parseFloat(fileSize);
            } catch (NumberFormatException ex) {
            }
        }

        return size;
    }

    /**
     * Builds <external>/Android/obb/<package>/patch.174.<package>.obb without checking storage
     * state or whether the file exists.
     */
    public String getObbDBPath() {

        String packageName = context.getPackageName();

        String obbPath = Environment.getExternalStorageDirectory().toString() + "/Android/obb/" + packageName;

        obbPath = obbPath + File.separator + PATCH + ".174." + packageName + ".obb";

        return obbPath;
    }

    /**
     * Gives <external>/Android/obb/<package>/<type>.174.<package>.obb only when storage is
     * mounted, the folder exists and the path is a regular file. Otherwise it returns an empty
     * string.
     */
    public String getAPKExpansionFiles(String type) {

        String packageName = context.getPackageName();
        String filePath = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){

            File root = Environment.getExternalStorageDirectory();
            File expPath = new File(root.toString() + "/Android/obb/" + packageName );//expPath- path where your obb file exists.
            Log.d("StartHelper", "expPath =  "+expPath);
            if (expPath.exists()) {

                String strMainPath = expPath + File.separator + type + ".174." + packageName +".obb";
                File main = new File(strMainPath);
                if ( main.isFile()) {
                    filePath = strMainPath;
                }
            }
        }

        return filePath;
    }

    /**
     * Extraction stops at the first entry that fails and returns false. Entries written before
     * that failure stay on disk. A null target falls back to the archive's own folder.
     */
    private boolean unzipFile(File fileObb,String targetDir) {
        ZipFile zipfile = null;

        if(targetDir == null) {
            targetDir = fileObb.getParent();
        }

        try {
            zipfile = new ZipFile(fileObb);
        } catch (IOException ioe) {
            return false;
        }
        try {
            Enumeration<?> e = zipfile.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                unzipEntry(zipfile, entry, targetDir);
            }
        } catch (Exception e) {
            return false;
        } finally {
            // Closing the archive also closes the stream of an entry that failed midway.
            try {
                zipfile.close();
            } catch (IOException ignored) {
            }
        }

        return true;
    }

    public abstract void updateZipStatus(String status);

    /**
     * Returns true only when the stored "sqlite" version is at least otherVersion. No storage
     * permission on Android M and later, an empty file name, a missing table or no rows all lead
     * to false, or to a version of 0.
     */
    public boolean isDbExistAndVersionOlder(int otherVersion) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        Settings settings = new Settings();
        String mainDbFileName = settings.getDbFileName(context, TAG);
        Log.d(TAG, "mainDbFileName: " + mainDbFileName);

        if(mainDbFileName.isEmpty()) {
            return false;
        }

        DbManager versionTable = new VersionTable(context, mainDbFileName);

        int currentVersion = 0;

        if (versionTable.isTableExistsWithoutCreating()) {

            SparseArray<HashMap<String, String>> value = versionTable.select(new String[]{"sqlite"});

            if (value != null && value.size() != 0) {

                // SparseArray.get looks up key 0, not the first position. A non-numeric value
                // throws a NumberFormatException out of this method before the database is closed.
                currentVersion = Integer.valueOf(value.get(0).get("sqlite"));
            }
        }

        versionTable.closeDatabase();
        Log.d(TAG, "currentVersion: " + currentVersion);

        return (currentVersion >= otherVersion);
    }

    /**
     * Directory entries only create folders. File entries create any missing parent, report their
     * name through updateZipStatus, and then copy into the resolved file, overwriting an existing
     * one.
     */
    private void unzipEntry(ZipFile zipfile, ZipEntry entry,
                            String outputDir) throws IOException {

        if (entry.isDirectory()) {
            File dir = resolveEntryFile(outputDir, entry);
            if (!dir.exists()) {
                createDir(dir);
            }
            return;
        }

        File outputFile = resolveEntryFile(outputDir, entry);
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }

        updateZipStatus(entry.toString());

        BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

        try {
            IOUtils.copy(inputStream, outputStream);
        } finally {
            outputStream.close();
            inputStream.close();
        }
    }

    /**
     * Both paths are made canonical before comparing, so a name such as ../x that resolves outside
     * outputDir throws an IOException, and unzipFile then returns false. The separator is appended
     * so that a sibling such as /maps2 is not taken as inside /maps.
     */
    private File resolveEntryFile(String outputDir, ZipEntry entry) throws IOException {
        File base = new File(outputDir).getCanonicalFile();
        File target = new File(base, entry.getName()).getCanonicalFile();
        String basePath = base.getPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!target.getPath().equals(base.getPath()) && !target.getPath().startsWith(basePath)) {
            throw new IOException("Entry is outside of the target dir: " + entry.getName());
        }
        return target;
    }

    private void createDir(File dir) {
        Log.d(TAG, "Creating dir " + dir.getName());
        // mkdirs returns false when the folder could not be made. The RuntimeException is caught
        // by unzipFile, which then returns false.
        if(!dir.mkdirs()) throw new RuntimeException("Can not create dir " + dir);
    }


}
