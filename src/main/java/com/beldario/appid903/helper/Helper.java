/*
 * Device, locale and storage utilities shared by the app. The language methods map the system
 * locale onto the supported language codes, and getLang can defer to LangHelper's list of default
 * languages. The storage methods find the offline package folder from the saved "maps_storage"
 * preference. They fall back to the primary external storage when that path is empty or is no
 * longer among the app's external files directories. getMapPath, getMapUpdateSeconds,
 * isMapHaveUpdate and the free-space checks all build on that same resolution. Instance methods
 * use the Context given to the constructor, while the static ones take a Context argument.
 */
package com.beldario.appid903.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.beldario.appid903.database.DbManager;
import com.beldario.appid903.database.VersionTable;
import com.beldario.appid903.start.StartActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapInfo;

public class Helper {
    private final static String LOG_TAG = "Helper";
    /**
     * Used by every instance method for resources, preferences, system services and storage
     * directories.
     */
    private Context context;

    public Helper(Context context) {
        this.context = context;
    }

    /**
     * Returns the system language when it is one of the nine supported codes, otherwise "en"; for
     * example "de" stays "de" and "pl" becomes "en".
     */
    public String getPersistLang() {
        String lang = Locale.getDefault().getLanguage();
        if (!lang.equals("ru") && !lang.equals("de") && !lang.equals("fr") && !lang.equals("es") && !lang.equals("pt") && !lang.equals("it") && !lang.equals("ja") && !lang.equals("zh") && !lang.equals("ko")) {
            lang = "en";
        }
        return lang;
    }

    /**
     * Like getPersistLang, but LangHelper is consulted first: a language found in its stored
     * default-language array becomes "zz" before the supported-list check runs, so a listed "ru"
     * returns "zz", not "ru".
     */
    public String getLang(LangHelper langHelper) {

        String lang = Locale.getDefault().getLanguage();

        Log.d(LOG_TAG, "lang 1: " + lang);

        if (langHelper.isLangDefLang(lang)) {
            lang = "zz";
        } else if (!lang.equals("ru") && !lang.equals("de") && !lang.equals("fr") && !lang.equals("es") && !lang.equals("pt") && !lang.equals("it") && !lang.equals("ja") && !lang.equals("zh") && !lang.equals("ko")) {
            lang = "en";
        }

        Log.d(LOG_TAG, "lang 2: " + lang);
        return lang;
    }

    /**
     * Scales density-independent units by the display density; at density 2.0, 16 dip gives 32 px.
     * The instance variant below does the same with the stored context.
     */
    public static float dipToPixels(Context appContext, float dipValue) {
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    public float dipToPixel(float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Получаем высоту экрана
     */
    public static int getScreenHeight(Context context) {
        // The context must be an Activity, or the cast throws ClassCastException; the result is
        // the default display height in raw pixels.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) (context)).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Для рестарта на активити
     */
    public static void restartActivity(Context context) {
        // Launches StartActivity from the given context; nothing here finishes the caller.
        Intent intent = new Intent(context, StartActivity.class);
        context.startActivity(intent);
    }

    /**
     * Removes every child view; a null group or one with no children is left untouched, and
     * exceptions from removal are printed rather than rethrown.
     */
    public static void cleanView(ViewGroup element) {
        @SuppressWarnings("ConstantConditions") boolean haveElements = element != null;

        if (haveElements) {

            @SuppressWarnings("ConstantConditions") boolean moreThenOneElements = element.getChildCount() > 0 ? true : false;

            if (moreThenOneElements) {
                try {
                    element.removeViews(0, element.getChildCount());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The lookup is only a probe: NameNotFoundException means not installed, and any successful
     * return means installed.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 10 - планшет 10", 7 - планшет 7", 0 - телефон
     */
    public int checkDeviceType(Activity activity) {
        // Classifies by the smallest screen side in dp, which is pixels divided by density.
        // 1200x1920 px at 1.5 gives 800x1280 dp, so the smallest side is 800 > 720 and the result
        // is 10; 1080x1920 at 3.0 gives 360 dp and the result is 0. Exactly 720 yields 7, and
        // exactly 600 yields 0.
        int type = 0;
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        float scaleFactor = dm.density;
        float widthDp = width / scaleFactor;
        float heightDp = height / scaleFactor;
        float smallestWidth = Math.min(widthDp, heightDp);
        if (smallestWidth > 720.0F) {
            type = 10;
        } else if (smallestWidth > 600.0F) {
            type = 7;
        }
        return type;
    }

    /**
     * Копирование файла в указанный путь
     *
     * @param src  Исходный файл
     * @param dest Указываем куда копировать
     * @throws IOException
     */
    public static void copyFile(File src, File dest) throws IOException {
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        //create destination file if not exists
        if (!dest.exists()) {
            dest.createNewFile();
        }

        try {
            // Copies inChannel.size() bytes in one transferFrom starting at position 0; opening
            // the output stream truncates dest first, so a longer old file keeps no trailing
            // bytes.
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dest).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            // Both channels are closed even when opening or transfer throws; if src fails to open,
            // outChannel is still null and only the null check prevents a second error.
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * Вернет путь к хранилищу, куда сохранен оффлайн пакет
     */
    public String getMobotexFolder() {
        // loadStringPreferences yields "" for an unset key, so isEmpty covers storage never
        // chosen; a saved path that checkIsSavedStorageAlive no longer finds, such as a removed
        // card, also falls back.
        String path = new MyPreferencesManager(context).loadStringPreferences("maps_storage");
        if (path.isEmpty() || !checkIsSavedStorageAlive(path)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mobotex";
        }
        // The result always ends with "/" so callers can append names directly.
        return path + "/";
    }


    /**
     * From Lollipop on, collects the app's external files directories on removable storage and
     * makes a "mobotex" subfolder in each; the parent directories are returned, not the
     * subfolders. Earlier versions get an empty array.
     */
    public String[] getExternalStorageDirectories() {
        String[] strings;

        List<String> results = new ArrayList<String>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            File[] externalDirs = context.getExternalFilesDirs(null);

            for (File file : externalDirs) {
                if (file != null) {
                    Log.d(LOG_TAG, "File path: " + file.getAbsolutePath());
                    if (Environment.isExternalStorageRemovable(file)) {
                        File mobotexFolderExt = new File(file.getAbsolutePath(), "mobotex");
                        Log.d(LOG_TAG, "Mobotex folder ext path: " + mobotexFolderExt.getAbsolutePath());
                        //create path
                        if (!mobotexFolderExt.exists()) {
                            boolean dirMade = mobotexFolderExt.mkdirs();
                            // One failed mkdirs aborts the scan and returns an empty array,
                            // dropping directories already collected.
                            if (!dirMade) {
                                Log.d(LOG_TAG, "Dir made false");
                                return new String[0];
                            }
                        }
                        results.add(file.getAbsolutePath());
                    }
                }
            }
        }
        strings = new String[results.size()];
        for (int i = 0; i < results.size(); i++) {
            strings[i] = results.get(i);
        }

        return strings;
    }


    /**
     * Вернет размер БД в байтах
     */
    public long getDbSize(MyPreferencesManager pref) {
        // Kept as a float preference and truncated to whole bytes; it is 0 when never saved, which
        // makes isHaveFreeSpaceForDb pass.
        return (long) pref.loadFloatPreferences("db_size_server");
    }

    /**
     * Проверяем есть ли место для установки БД
     */
    public boolean isHaveFreeSpaceForDb(MyPreferencesManager pref) {
        boolean result = true;
        long fileDataSize = getDbSize(pref);
        // getTotalSpaceOnStorage returns available bytes, not total; available space equal to the
        // size counts as enough.
        long bytesAvailable = getTotalSpaceOnStorage();
        Log.d(LOG_TAG, "fileDataSize: " + fileDataSize / 1024 / 1024);
        Log.d(LOG_TAG, "bytesAvailable: " + bytesAvailable / 1024 / 1024);
        if (bytesAvailable < fileDataSize) {
            result = false;
        }
        return result;
    }

    /**
     * Exact string match against getExternalDirs, so a saved primary-storage path must be in the
     * ".../mobotex" form that method produces.
     */
    public boolean checkIsSavedStorageAlive(String path) {
        String[] paths = getExternalDirs();
        for (int i = 0; i < paths.length; i++) {
            Log.d(LOG_TAG, "paths[i]: " + paths[i]);
            if (paths[i].equals(path)) {
                Log.d(LOG_TAG, "Storage alive");
                return true;
            }
        }
        Log.d(LOG_TAG, "Storage died");
        return false;
    }

    /**
     * Maps each app external files directory to a storage path: one under primary external storage
     * becomes that storage's "mobotex" folder, and others stay as their own absolute paths; the
     * array length equals the directory count.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String[] getExternalDirs() {
        String[] res;
        File[] externalDirs = context.getExternalFilesDirs(null);
        res = new String[externalDirs.length];
        int incr = 0;
        for (File file : externalDirs) {
            // A volume that is not mounted has no directory; its entry matches no saved path.
            if (file == null) {
                res[incr] = "";
            } else if (file.getAbsolutePath().contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                res[incr] = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mobotex";
            } else {
                res[incr] = file.getAbsolutePath();
            }
            incr++;
        }
        return res;
    }


    /**
     * Свободное место в хранилище в байтах
     */
    public long getTotalSpaceOnStorage() {
        // Resolves the same storage as getMobotexFolder, but without the "/mobotex" suffix; any
        // error, such as StatFs on a missing path, is reported through FlurryUtil and leaves 0.
        long bytesAvailable = 0;
        String storageDirectory = new MyPreferencesManager(context).loadStringPreferences("maps_storage");
        if (storageDirectory.isEmpty() || !checkIsSavedStorageAlive(storageDirectory)) {
            storageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        try {
            StatFs stat = new StatFs(storageDirectory);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Block size times available blocks; the older branch casts to long before
                // multiplying, because two ints such as 4096 and 1,000,000 would overflow int.
                bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            } else {
                bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
            }
        } catch (Exception e) {
            FlurryUtil.onError(LOG_TAG, "getTotalSpaceOnStorage", e);
        }
        return bytesAvailable;
    }


    /**
     * Проверяет, если мы имеем интернет в устройстве
     */
    public boolean isInternetAvailable() {
        // True only when the active network is Wi-Fi or mobile and reports connected; no active
        // network or any other type gives false.
        boolean result = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();

        if (activeNetworkInfo != null) { // connected to the internet
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                // connected to wifi
                if (activeNetworkInfo.isConnected()) {
                    result = true;
                }
            } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                if (activeNetworkInfo.isConnected()) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Возвращает дату обновления карты (для оффлайн), в секундах.
     */
    public long getMapUpdateSeconds() {
        // The map header date is in milliseconds and is divided by 1000; if setMapFile fails the
        // result stays 0, and close runs in both cases.
        long result = 0;
        MapFileTileSource tileSource = new MapFileTileSource();

        if (tileSource.setMapFile(getMapPath())) {
            tileSource.open();
            MapInfo mapInfo = tileSource.getMapInfo();

            if (mapInfo != null) {
                result = (mapInfo.mapDate / 1000);
            }
        }

        tileSource.close();
        return result;
    }

    /**
     * Проверяет файл
     */
    private boolean isFileValid(File file) {
        // False for a missing path, a directory or an unreadable file, checked in that order.
        boolean result = false;

        if (!file.exists()) {
            return result;
        }

        if (!file.isFile()) {
            return result;
        }

        if (!file.canRead()) {
            return result;
        }

        result = true;
        return result;
    }

    public String getMapPath() {
        // Builds "<folder><name>-gh/<name>.map"; a stored "city.zip" under "/sdcard/mobotex/"
        // gives "/sdcard/mobotex/city-gh/city.map".
        String mapName = getFileName();
        return getMobotexFolder() + mapName + "-gh/" + mapName + ".map";
    }

    /**
     * Проверим дату обновления оффлайн карты
     */
    public boolean isMapHaveUpdate() {
        boolean result = false;
        // The server date comes from Prefs as a string; a value that cannot be parsed leaves
        // dateServerSeconds at 0.
        String appId = new Settings().getAppId(context);
        String dateFromServer = Prefs.getMapDateFromServer(appId);
        long mapDate = getMapUpdateSeconds();
        long dateServerSeconds = 0;
        try {
            dateServerSeconds = Long.parseLong(dateFromServer);
        } catch (Exception ignored) {
        }

        /**
         * Проверим разницу в датах, если более, чем на час, то считаем, что возможно на сервере
         * более свежие данные карты
         */
        long dif = dateServerSeconds - mapDate;
        LogUtils.debug(LOG_TAG, "Dif: " + dif);
        // True when a server date is known and exceeds the local map date (0 when none was read)
        // by more than an hour.
        if (dateServerSeconds != 0 && dif > 3600) {
            result = true;
        }
        return result;
    }

    private String getFileName() {
        String offlineMapName = Prefs.getOfflineMapName();
        // The literal ".zip" is removed; "city.zip" becomes "city".
        return offlineMapName.replace(".zip", "");
    }


    /**
     * Дата последнего обновления БД из таблицы версий, в секундах
     */
    public long getDbUpdateSeconds() {
        long result = 0;
        // Opens the version table of the database that Settings names, reads only "time_update"
        // and closes the database before the rows are used.
        DbManager dbManager = new VersionTable(context, new Settings().getDbFileName(context, LOG_TAG));
        SparseArray<HashMap<String, String>> apps = dbManager.select(new String[]{"time_update"});
        dbManager.closeDatabase();
        if (apps.size() != 0) {
            // Only the row at key 0 is read; a missing, empty or non-numeric value leaves 0.
            String timeUpdate = apps.get(0).get("time_update");
            if (timeUpdate != null && !timeUpdate.isEmpty()) {
                try {
                    result = Long.parseLong(timeUpdate);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return result;
    }
}
