/*
 * Reuses RegionBindActivity's city list screen with its own relations URL, title and tag; the
 * list, the fetch and the tap handling are all inherited.
 */
package com.beldario.appid903.binder_module;

import com.beldario.appid903.R;
import com.beldario.appid903.helper.Settings;

import java.util.Locale;

/**
 * "Offline maps": the same city list as RegionBindActivity, from the apps relations list.
 */
public class NewBindActivity extends RegionBindActivity {

    @Override
    protected String getRelationsUrl() {
        // Begins its query with "?", where the parent's URL continues an existing one with "&";
        // the app id comes from Settings because the parent's field is private.
        return Settings.url(Settings.MAIN_URL + Settings.APP_RELATIONS + "?appId="
                + new Settings().getAppId(this) + "&lang=" + Locale.getDefault().getLanguage());
    }

    @Override
    protected int getTitleRes() {
        return R.string.new_bind_title;
    }

    @Override
    public void setTag() {
        TAG = "NewBindActivity";
    }
}
