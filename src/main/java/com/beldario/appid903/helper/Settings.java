/*
 * Holds the app's fixed configuration: its id, server base URLs and paths, analytics and ad
 * identifiers and feature switches. It also has helpers that build API and download URLs and
 * database file names from these values. Every URL builder passes its result through url, which
 * can swap the host for a server taken from preferences. The app id comes from a constant, not
 * from the Context that callers pass in.
 */
package com.beldario.appid903.helper;

import android.content.Context;
import android.util.Log;

import com.beldario.appid903.search.StartHelper;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Settings {
    private static final String TAG = "Settings";
    private static final String ID = "903";

    public static final String APP_RELATIONS = "/appsRelations/api/getList/module/35561/v/1/";
    public static final String APP_RELATIONS_API = "/api.php?action=getRelation&relationVersion=3";
    public static final String MAIN_URL = "http://maps.example";
    public static final String API_URL = "http://api.maps.example";
    private static final String CENTER_MENU = "/api.php?action=getMainMenuV2&lang=";

    public static final String ANALYTICS_FOR_EASYMAP = "UA-XXXXXXXX-2";
    public static final String ANALYTICS_FOR_GUIDE = "UA-XXXXXXXX-3";
    public static final String ANALYTICS_FOR_SERVICES = "UA-XXXXXXXX-4";
    public static final String ANALYTICS_FOR_REMINDERS = "UA-XXXXXXXX-5";
    public static final String ANALYTICS_FOR_SHOW_COMPANY_INFO = "UA-XXXXXXXX-6";
    public static final String ANALYTICS_FOR_TOURISTS = "UA-XXXXXXXX-7";
    public static final String ANALYTICS_FOR_RESIDENTS = "UA-XXXXXXXX-8";
    public static final String ANALYTICS_FOR_TOURISTS_WITH_DATE = "UA-XXXXXXXX-9";
    public static final String ANALYTICS_FOR_SEPARATE_GUIDE = "UA-XXXXXXXX-11";
    public static final String ANALYTICS_FOR_REMINDERS_CITY_GUIDES = "UA-XXXXXXXX-10";

    /**
     * Because ID is appended, this is "offline_map_access903".
     */
    public static final String MAP_SKU = "offline_map_access" + ID;
    public static final String MAP_SKU_SALE = "offline_map_access_sale";
    public static final String ADMOB_FOR_MAP = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    public static final String FLURRY_GUIDE = "YOUR_FLURRY_GUIDE_KEY";
    public static final String FLURRY_GUIDE_SEPARATE = "YOUR_FLURRY_GUIDE_SEPARATE_KEY";
    public static final String FLURRY_OFFLINE_MAPS = "YOUR_FLURRY_OFFLINE_MAPS_KEY";
    public static final String FLURRY_OFFLINE_MAPS_ALONE = "YOUR_FLURRY_OFFLINE_MAPS_ALONE_KEY";

    public static final int USER_DB_VERSION = 5;
    public static final boolean isUserCanChangeId = false;

    public final static boolean SHOW_OFFLINE_MAP = true;

    public final static boolean isEasyMap = true;
    public static final boolean isLoadImagesFromWeb = true;

    public static String getCenterMenuUrl(String appId) {

        // The language code and the appId parameter are added to the query; with language "en" and
        // appId "903" the URL ends in "lang=en&appId=903".
        String addLanguage = Locale.getDefault().getLanguage() + "&appId=";
        return url(Settings.API_URL + Settings.CENTER_MENU + addLanguage + appId);
    }

    /**
     * Points a URL of the code's hosts at the content server named by the default preference
     * "content_server_url" (for example "http://127.0.0.1:8765"): that value replaces the scheme,
     * host and port of url. Without the preference url is returned unchanged.
     */
    public static String url(String url) {
        String server = PrefsIoUtil.getString("content_server_url", "");
        // Matches only the scheme and authority of an absolute URL; a relative path gives no match
        // and is returned unchanged.
        Matcher matcher = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*").matcher(url);
        if (server.isEmpty() || !matcher.find()) {
            return url;
        }
        return server.replaceAll("/+$", "") + url.substring(matcher.end());
    }

    public String getSqliteUrl(Context mContext) {
        return url(Settings.MAIN_URL + "/files/sqliteForAll/" + getAppId(mContext) + "/main.sqlite");
    }

    public String getDbFileName(Context mContext, String localDbName) {

        // An anonymous StartHelper with an empty updateZipStatus is created only to call
        // getAPKExpansionFiles.
        StartHelper startHelper = new StartHelper(mContext, getAppId(mContext), new MyPreferencesManager(mContext)) {
            @Override
            public void updateZipStatus(String textToSet) {

            }
        };
        return startHelper.getAPKExpansionFiles("patch");
    }

    /**
     * if it is db path must check here
     */
    public static boolean isDbPath(String dbFileName) {

        // The dot is unescaped and matches any character, and find with ^ tests only the start of
        // the name: "main903.sqlite" and "main903.sqlite.bak" match, "patch.obb" does not, and the
        // method returns true only when there is no match.
        Pattern pattern = Pattern.compile("^main[0-9]+.sqlite");
        Matcher matcher = pattern.matcher(dbFileName);
        boolean matchFound = matcher.find();
        if (!matchFound) // if there is no db
            return true;

        return false;
    }

    public String getDbFileNameIfDbNotExisting(Context mContext) {
        // With the fixed id this is always "main903.sqlite", a name that the isDbPath pattern
        // matches.
        return "main" + getAppId(mContext) + ".sqlite";

    }

    public String getAppId(Context mContext) {
        // The Context is not consulted; every call returns ID.
        String id = Settings.ID;
        Log.d(TAG, "ID: " + id);
        return id;
    }
}
