/*
 * Caches the default-language list stored as a JSON array string under "start_default_languages"
 * and answers whether a code is in it. The constructor and updateArray parse the same preference.
 * Call updateArray after that preference changes, because otherwise the cached array is used.
 */
package com.beldario.appid903.helper;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Класс для управлению языками
 */
public class LangHelper {

    private final static String TAG = "LangHelper";
    private JsonArray langArray = null;

    public LangHelper(MyPreferencesManager prefs) {
        String arrString = prefs.loadStringPreferences("start_default_languages");
        if (arrString != null && !arrString.isEmpty()) {
            // A missing, empty or non-array value leaves the previous array, which is null
            // initially.
            JsonElement element = new JsonParser().parse(arrString);
            if (element.isJsonArray()) {
                langArray = element.getAsJsonArray();
            }
        }
    }

    public void updateArray(MyPreferencesManager prefs) {
        String arrString = prefs.loadStringPreferences("start_default_languages");
        if (arrString != null && !arrString.isEmpty()) {
            JsonElement element = new JsonParser().parse(arrString);
            if (element.isJsonArray()) {
                langArray = element.getAsJsonArray();
            }
        }
    }

    /**
     * Case-sensitive exact match; false while no array is loaded, and getAsString throws for
     * non-primitive elements.
     */
    public boolean isLangDefLang(String lang) {
        Log.d(TAG, "isLangDefLang: " + lang);
        Log.d(TAG, "langArray: " + langArray);
        boolean result = false;
        if (langArray != null) {
            for (int i = 0; i < langArray.size(); i++) {
               String langElement = langArray.get(i).getAsString();
                if (langElement.equals(lang)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

}
