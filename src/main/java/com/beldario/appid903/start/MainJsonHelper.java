/*
 * Loads and stores the main JSON configuration for one map key. readJsonFromAssets first tries a
 * copy saved on disk under that key, and otherwise reads a bundled asset chosen by the device
 * language. saveServerJson writes a server object to that same file and then copies its fields
 * into preferences, Gson-encoded pop-up lists, a title colour and a preloaded banner image.
 * readJsonFromFile and writeJsonToFile build the same path, so a copy saved by one is what the
 * other finds on the next start. Results come back as a plain Object from the json-simple parser.
 */
package com.beldario.appid903.start;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.google.gson.Gson;
import com.beldario.appid903.R;
import com.beldario.appid903.helper.FlurryUtil;
import com.beldario.appid903.helper.Helper;
import com.beldario.appid903.helper.MyPreferencesManager;
import com.beldario.appid903.helper.Prefs;
import com.beldario.appid903.helper.Settings;
import com.beldario.appid903.j.ColorsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Holds the context, the preferences wrapper and the map key. Only the map key makes the saved
 * file name, the server database date and the server map date differ from one map to another.
 */
public class MainJsonHelper {
    private Context context;
    private MyPreferencesManager preferencesManager;
    /**
     * The empty default is always replaced in the constructor. A null key is joined into the file
     * name as the text "null".
     */
    private String mapKey = "";
    public MainJsonHelper(Context context, MyPreferencesManager preferencesManager, String mapKey){
        this.context = context;
        this.preferencesManager = preferencesManager;
        this.mapKey = mapKey;
    }
    /**
     * Returns the parsed saved copy if the file exists and parses. Otherwise it returns the parsed
     * asset. It returns null when the asset is missing or malformed, so callers must handle null.
     */
    public Object readJsonFromAssets(){
        Log.d("MainJsonHelper","readJsonFromMobotex");
        // A previously saved server copy takes priority over the bundled asset
        Object res = readJsonFromFile();
        if (res != null){
            return res;
        }
        String json = null;
        BufferedReader reader = null;
        String line;

        Object obj = null;
        try {
            // Only the nine listed language codes have their own asset folder. For example "de"
            // reads "de/main_json.txt", while "uk" or "nl" falls back to "en/main_json.txt".
            String lang = Locale.getDefault().getLanguage();
            String filename = "en/main_json.txt";
            if (lang.equals("ru") ||
                    lang.equals("de") ||
                    lang.equals("fr") ||
                    lang.equals("es") ||
                    lang.equals("pt") ||
                    lang.equals("it") ||
                    lang.equals("ja") ||
                    lang.equals("zh") ||
                    lang.equals("ko")) {
                filename = lang + "/main_json.txt";
            }
            AssetManager am = context.getAssets();
            InputStream is = am.open(filename);
            // The asset is decoded as UTF-8 whatever the device default is.
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            StringBuilder stringBuilder = new StringBuilder();

            // readLine drops the line breaks, so the lines are joined with no separator. JSON
            // treats line breaks only as whitespace, so a well-formed file still parses the same
            // way.
            while ((line = reader.readLine()) != null){
                stringBuilder.append(line);
            }
            json = stringBuilder.toString();
            JSONParser parser = new JSONParser();

            obj = parser.parse(json);
        } catch (IOException e) {
            Log.e("MainJsonHelper", "IOException");
        }  catch (ParseException e) {
            Log.e("MainJsonHelper", "ParseException");
        } finally {
            // Closing the reader also closes the asset stream it wraps. reader stays null if
            // am.open failed, so nothing is closed in that case.
            if (reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.d("MainJsonHelper", "IOException 2");
                }
            }
        }
        return obj;
    }
    /**
     * Returns null when the file is absent or unreadable and when its text does not parse. Either
     * null makes readJsonFromAssets fall back to the bundled asset.
     */
    private Object readJsonFromFile(){
        Object res;
        Helper helper = new Helper(context);
        // Must match the path in writeJsonToFile character for character, or saved server data
        // would never be read back.
        String fileFullName = helper.getMobotexFolder() + "data/main_json_" + mapKey;
        String json;

        try {
            // The one-argument overload decodes with the platform default charset. A missing file
            // raises an IOException and ends up here.
            json = FileUtils.readFileToString(new File(fileFullName));
        } catch (IOException e) {
            Log.d("MainJsonHelper", "File read failed: " + e.toString());
            return null;
        }

        JSONParser parser = new JSONParser();
        try {
            res = parser.parse(json);
        } catch (ParseException e){
            return null;
        }
        return res;
    }
    /**
     * A failed write is only logged. The next read then falls back to the bundled asset, or to an
     * older saved copy if one is present.
     */
    private void writeJsonToFile(String json){
        Helper helper = new Helper(context);
        String fileFullName = helper.getMobotexFolder() + "data/main_json_" + mapKey;
        try {
            // Creates missing parent folders and replaces any earlier copy for this map key.
            FileUtils.writeStringToFile(new File(fileFullName), json);
        } catch (IOException e){
            Log.d("MainJsonHelper", "File write failed: " + e.toString());
        }
    }
    /**
     * A null object saves nothing. The raw JSON is written first, and then each known key is
     * copied. Keys that are absent leave their earlier preferences unchanged, except style_level,
     * which is reset to 1.
     */
    public void saveServerJson(JSONObject mainJsonObject){
        if (mainJsonObject == null){
            return;
        }
        writeJsonToFile(mainJsonObject.toJSONString());
        ImageLoader imageLoader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton. It gets a default configuration only if nothing
        // has initialised it yet, so an earlier setup is kept.
        if (!imageLoader.isInited()){
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        }
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).build();
        // This view is never added to a layout. displayImage with memory caching serves here to
        // fetch the banner ahead of time.
        final ImageView view = new ImageView(context);
        Object obj;
        obj = mainJsonObject.get("isset_routers");
        if (obj !=null){
            String issetRouters = obj.toString();
            // Compares the text form. json-simple gives whole numbers as Long, so 1 and "1" both
            // store 1, while 1.0 gives "1.0" and stores 0.
            if (issetRouters.equals("1")){
                preferencesManager.saveIntPreferences("is_have_guide", 1);
            } else {
                preferencesManager.saveIntPreferences("is_have_guide", 0);
            }
        }
        obj = mainJsonObject.get("banner_author");
        if (obj !=null){
            preferencesManager.saveStringPreferences("banner_author", obj.toString());
        }
        obj = mainJsonObject.get("banner_url");
        if (obj !=null){
            preferencesManager.saveStringPreferences("top_banner_url", obj.toString());
            imageLoader.displayImage(Settings.url(obj.toString()), view, options);
        }
        obj = mainJsonObject.get("default_languages");
        if (obj !=null){
            preferencesManager.saveStringPreferences("start_default_languages", obj.toString());
        }
        // Absent gives 1, a value that is not an integer gives 0, and an integer is stored as is.
        // For example 3 stores 3, and "2.5" or "high" stores 0.
        obj = mainJsonObject.get("style_level");
        if (obj !=null){
            int styleLevel = 0;
            try {
                String styleLevelStr = obj.toString();
                styleLevel = Integer.parseInt(styleLevelStr);
            } catch (NumberFormatException e) {
                styleLevel = 0;
            }
            preferencesManager.saveIntPreferences("style_level", styleLevel);
        } else {
            preferencesManager.saveIntPreferences("style_level", 1);
        }

        // The value must be a JSON object for the cast below. Each corner key is stored under one
        // side name: left-up as left, left-down as bottom, right-down as right and right-up as
        // top.
        obj = mainJsonObject.get("map_borders");
        Log.d("MainJsonHelper", "mapBorders: " + obj);
        if(obj !=null){
            JSONObject mapBordersObj = (JSONObject) obj;
            Object subObj;
            subObj = mapBordersObj.get("ca_left_up");
            if (subObj !=null){
                preferencesManager.saveStringPreferences("map_border_left", subObj.toString());
            }
            subObj = mapBordersObj.get("ca_left_down");
            if (subObj !=null){
                preferencesManager.saveStringPreferences("map_border_bottom", subObj.toString());
            }
            subObj = mapBordersObj.get("ca_right_down");
            if (subObj !=null){
                preferencesManager.saveStringPreferences("map_border_right", subObj.toString());
            }
            subObj = mapBordersObj.get("ca_right_up");
            if (subObj !=null){
                preferencesManager.saveStringPreferences("map_border_top", subObj.toString());
            }
        }
        // Each non-null element must be a JSON object. Missing text fields become "", and a
        // missing or non-integer type becomes 0. Every item gets the same icon twice and -1 as its
        // last argument.
        obj = mainJsonObject.get("pop_up_items");
        if(obj !=null){
            JSONArray popUpItemsJsonArray = (JSONArray) obj;
            ArrayList<PopUpItem> popUpItems = new ArrayList<>();
            for (int i = 0; i < popUpItemsJsonArray.size(); i++){
                Object subObj = popUpItemsJsonArray.get(i);
                if (subObj == null){
                    continue;
                }
                JSONObject popUpItemObj = (JSONObject) subObj;
                String title = "";
                if (popUpItemObj.get("title") != null){
                    title = popUpItemObj.get("title").toString();
                }
                String subTitle = "";
                if (popUpItemObj.get("subtitle") != null){
                    subTitle = popUpItemObj.get("subtitle").toString();
                }
                String uri = "";
                if (popUpItemObj.get("uri") != null){
                    uri = popUpItemObj.get("uri").toString();
                }
                int type = 0;
                if (popUpItemObj.get("type") != null) {
                    try {
                        type = Integer.valueOf(popUpItemObj.get("type").toString());
                    } catch (NumberFormatException e){
                        type = 0;
                    }
                }
                popUpItems.add(new PopUpItem(
                        title, subTitle,
                        uri,
                        type,
                        R.drawable.icon,
                        R.drawable.icon,
                        -1));
            }
            // An empty array still stores "[]", which replaces any earlier list.
            saveItemsAsJson(popUpItems, "pop_up_items");
        }
        // Parsed the same way as pop_up_items, but stored under the preference name
        // "pop_game_items", which differs from the JSON key.
        obj = mainJsonObject.get("pop_up_game_items");
        if(obj !=null){
            JSONArray popUpItemsJsonArray = (JSONArray) obj;
            ArrayList<PopUpItem> popUpItems = new ArrayList<>();
            for (int i = 0; i < popUpItemsJsonArray.size(); i++){
                Object subObj = popUpItemsJsonArray.get(i);
                if (subObj == null){
                    continue;
                }
                JSONObject popUpItemObj = (JSONObject) subObj;
                String title = "";
                if (popUpItemObj.get("title") != null){
                    title = popUpItemObj.get("title").toString();
                }
                String subTitle = "";
                if (popUpItemObj.get("subtitle") != null){
                    subTitle = popUpItemObj.get("subtitle").toString();
                }
                String uri = "";
                if (popUpItemObj.get("uri") != null){
                    uri = popUpItemObj.get("uri").toString();
                }
                int type = 0;
                if (popUpItemObj.get("type") != null) {
                    try {
                        type = Integer.valueOf(popUpItemObj.get("type").toString());
                    } catch (NumberFormatException e){
                        type = 0;
                    }
                }
                popUpItems.add(new PopUpItem(
                        title, subTitle,
                        uri,
                        type,
                        R.drawable.icon,
                        R.drawable.icon,
                        -1));
            }
            saveItemsAsJson(popUpItems, "pop_game_items");
        }
        obj = mainJsonObject.get("offlineMap");
        // Skipped when the value is absent or is exactly the empty string. Any other value must be
        // a JSON object for the cast.
        if (obj != null && !obj.equals("")){
            JSONObject offlineMapObject = (JSONObject) obj;
            Object subObj = null;
            subObj = offlineMapObject.get("fileSize_v2");
            if (subObj !=null){
                String fileSizeStr = subObj.toString();
                preferencesManager.saveStringPreferences("offline_map_file_size_v2", fileSizeStr);
            }
            subObj = offlineMapObject.get("fileSize_v3");
            if (subObj !=null){
                String fileSizeStr = subObj.toString();
                preferencesManager.saveStringPreferences("offline_map_file_size_v3", fileSizeStr);
            }
            subObj = offlineMapObject.get("fileTime_v3");
            if (subObj !=null){
                String fileTimeStr = subObj.toString();
                // Unlike the other offline map fields, the server file time goes through Prefs and
                // is kept per map key.
                Prefs.setMapDateFromServer(mapKey, fileTimeStr);
            }
            subObj = offlineMapObject.get("url");
            if (subObj !=null){
                preferencesManager.saveStringPreferences("offline_map_url", subObj.toString());
            }

            subObj = offlineMapObject.get("name");
            if (subObj !=null){
                preferencesManager.saveStringPreferences("offline_map_name", subObj.toString());
            }

            subObj = offlineMapObject.get("fileSize");
            if (subObj !=null){
                preferencesManager.saveStringPreferences("offline_map_file_size", subObj.toString());
            }

            subObj = offlineMapObject.get("vector_url");
            if (subObj !=null){
                preferencesManager.saveStringPreferences("offline_map_url_vector", subObj.toString());
            }

            subObj = offlineMapObject.get("vector_name");
            if (subObj !=null){
                preferencesManager.saveStringPreferences("offline_map_name_vector", subObj.toString());
            }

            subObj = offlineMapObject.get("vector_fileSize");
            if (subObj !=null){
                preferencesManager.saveStringPreferences("offline_map_file_size_vector", subObj.toString());
            }
        }
        // The flags and centre coordinates below are stored as text in whatever form the server
        // sent them, such as a Long or a Double turned into text.
        obj = mainJsonObject.get("active");
        if (obj !=null){
            preferencesManager.saveStringPreferences("active", obj.toString());
        }
        obj = mainJsonObject.get("show_map");
        if (obj !=null){
            preferencesManager.saveStringPreferences("show_map", obj.toString());
        }
        obj = mainJsonObject.get("latitude_center");
        if (obj !=null){
            preferencesManager.saveStringPreferences("latitude_center", obj.toString());
        }
        obj = mainJsonObject.get("longitude_center");
        if (obj !=null){
            preferencesManager.saveStringPreferences("longitude_center", obj.toString());
        }
        obj = mainJsonObject.get("navbar_background");
        if (obj !=null){
            ColorsManager colorsManager = new ColorsManager(context);
            // The colour is parsed with 255 passed as the second argument. That value's meaning is
            // set inside ColorsManager.fromJsonArray.
            colorsManager.setTitleColor(ColorsManager.fromJsonArray(obj, 255));
        }

        obj = mainJsonObject.get("is_offline_map_paid");
        if (obj !=null){
            preferencesManager.saveStringPreferences("is_offline_map_paid", obj.toString());
        }
        obj = mainJsonObject.get("is_show_ads");
        if (obj !=null){
            preferencesManager.saveStringPreferences("is_show_ads", obj.toString());
        }
        obj = mainJsonObject.get("admob_number");
        if (obj !=null){
            preferencesManager.saveStringPreferences("admob_number", obj.toString());
        }
        obj = mainJsonObject.get("appodeal_id");
        if (obj !=null){
            preferencesManager.saveStringPreferences("appodeal_id", obj.toString());
        }
        obj = mainJsonObject.get("feature_tag_banner");
        if (obj !=null){
            try {
                // Any parse failure is logged and the stored tag is left as it was, instead of
                // falling back to 0 as style_level does.
                int tag = Integer.parseInt(obj.toString());
                preferencesManager.saveIntPreferences("feature_tag_banner", tag);
            } catch (Exception e){
                Log.e("MainJsonHelper", e.getMessage());
            }
        }
        obj = mainJsonObject.get("feature_tag_int");
        if (obj !=null){
            try {
                int tag = Integer.parseInt(obj.toString());
                preferencesManager.saveIntPreferences("feature_tag_int", tag);
            } catch (Exception e){
                Log.e("MainJsonHelper", e.getMessage());
            }
        }
        obj = mainJsonObject.get("admob_number_banner");
        if (obj !=null){
            preferencesManager.saveStringPreferences("admob_number_banner", obj.toString());
        }
        obj = mainJsonObject.get("admob_number_banner_guide");
        if (obj !=null){
            preferencesManager.saveStringPreferences("admob_number_banner_guide", obj.toString());
        }
        obj = mainJsonObject.get("admob_number_guide");
        if (obj !=null){
            preferencesManager.saveStringPreferences("admob_number_guide", obj.toString());
        }
        obj = mainJsonObject.get("native_offline");
        if (obj !=null){
            preferencesManager.saveStringPreferences("admob_number_native_offline", obj.toString());
        }
        obj = mainJsonObject.get("native_guide");
        if (obj !=null){
            preferencesManager.saveStringPreferences("admob_number_native_guide", obj.toString());
        }
        obj = mainJsonObject.get("other_cities");
        if (obj !=null){
            // Only the "guide" array is kept. JSONArray.toString yields JSON text, so a reader can
            // parse it again later.
            JSONObject otherCitiesJsonObj = (JSONObject) obj;
            Object tmpObj = otherCitiesJsonObj.get("guide");
            if (tmpObj != null) {
                JSONArray otherCitiesArray = (JSONArray) tmpObj;
                preferencesManager.saveStringPreferences("other_cities_guide", otherCitiesArray.toString());
            }
        }
        obj = mainJsonObject.get("map_setting_type_server");
        if (obj !=null){
            // A value that is not an integer stores 0. For example "2" stores 2, and "2.0" stores
            // 0.
            int map_setting_type_server = 0;
            try {
                String mapSettingTypeServerStr = obj.toString();
                map_setting_type_server = Integer.valueOf(mapSettingTypeServerStr);
            } catch (NumberFormatException e){
                map_setting_type_server = 0;
            }
            preferencesManager.saveIntPreferences("map_setting_type_server", map_setting_type_server);
        }
        obj = mainJsonObject.get("public_key");
        if (obj !=null){
            preferencesManager.saveStringPreferences("public_key", obj.toString());
        }

        obj = mainJsonObject.get("sqlite_time");
        if (obj !=null){
            // The server build date of the database is kept per map key, while db_size_server
            // below is shared by all maps.
            preferencesManager.saveStringPreferences("db_build_date_server_" + mapKey, obj.toString());
        }

        obj = mainJsonObject.get("sqlite_size");
        // Accepts decimal text, for example "12.5" stores 12.5f. A value that cannot be parsed is
        // reported through FlurryUtil and leaves the earlier size in place.
        if (obj !=null && !obj.equals("")){
            try {
                String dbSizeServerStr = obj.toString();
                preferencesManager.saveFloatPreferences(
                        "db_size_server",
                        Float.valueOf(dbSizeServerStr));
            } catch (NumberFormatException e){
                FlurryUtil.onError("main json helper", "sqliteSize", e);
            }
        }
    }
    /**
     * Serialises the whole list with Gson into the default shared preferences under the given
     * name. apply writes to disk in the background, but the value can be read right away.
     */
    public void saveItemsAsJson(ArrayList<PopUpItem> items, String name) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        editor.putString(name, gson.toJson(items));
        editor.apply();
    }
}
