/*
 * Decides whether to offer a promo. isEligibleForPromo requires a non-premium user of the paid app
 * and language checks from LangHelper. shouldShowPromo adds a trigger: either a stored counter
 * reaches five, or an alert file named after the app id exists in the helper's folder.
 */
package com.beldario.appid903.billing;

import android.content.Context;

import com.beldario.appid903.helper.Helper;
import com.beldario.appid903.helper.LangHelper;
import com.beldario.appid903.helper.MyPreferencesManager;
import com.beldario.appid903.helper.Prefs;
import com.beldario.appid903.helper.Settings;

import java.io.File;
import java.util.Locale;

public class PromoEligibility {

    public boolean isEligibleForPromo(LangHelper langHelper) {

        // The checks run in order and the first failing one returns false; the device language
        // must not count as a default language.
        String lang = Locale.getDefault().getLanguage();
        if (Prefs.isPremium()) return false;
        if (langHelper.isLangDefLang(lang)) return false;
        if (!Prefs.isAppPaid()) return false;
        if (langHelper.isLangDefLang("")) return false;
        return true;

    }

    public boolean shouldShowPromo(Context context, MyPreferencesManager prefsManager, LangHelper langHelper) {
        boolean alertFileExist = hasAlertFile(context);
        boolean eligibleForPromo = isEligibleForPromo(langHelper);

        if (eligibleForPromo) {

            int count = prefsManager.loadIntPreferences("offline_map_show_calculate_counter");
            // Example: counter 4 and no alert file gives false; counter 5, or any count with the
            // file present, gives true.
            if (count >= 5 || alertFileExist) return true;
            else return false;
        }
        return false;
    }

    public boolean hasAlertFile(Context context) {

        Settings settings = new Settings();
        String appId = settings.getAppId(context);

        // An empty app id returns false without touching the file system.
        if (appId.isEmpty()) {
            return false;
        }

        Helper helper = new Helper(context);
        String mobotexPath = helper.getMobotexFolder();
        String alertName = "alert_" + appId;
        // No separator is added between the folder string and the file name.
        String alertFilePath = mobotexPath + alertName;
        File alertFile = new File(alertFilePath);

        return alertFile.exists();
    }
}
