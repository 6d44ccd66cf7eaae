package com.beldario.appid903.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.beldario.appid903.helper.AllInOne;
import com.beldario.appid903.helper.Helper;
import com.beldario.appid903.helper.MyPreferencesManager;
import com.beldario.appid903.helper.Prefs;
import com.beldario.appid903.start.PopUpItem;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Ads and promotion: whether ads may be shown, the promo pop-up items the server sent, and
 * opening their store listings and links.
 */
public class PromoHelper {

    /**
     * Ads show when the server enables them ("is_show_ads" is "1") for a user without premium.
     */
    public boolean canShowAds(Context context) {
        String isShowAds = new MyPreferencesManager(context).loadStringPreferences("is_show_ads");
        return isShowAds.equals("1") && !Prefs.isPremium();
    }

    public boolean isOnline(Context context) {
        return new Helper(context).isInternetAvailable();
    }

    /**
     * The pop-up items that MainJsonHelper saved from the main JSON, the promo items first, then
     * the game items.
     */
    public ArrayList<PopUpItem> getPromoItems(Context context) {
        ArrayList<PopUpItem> items = new ArrayList<>();
        items.addAll(loadItems(context, "pop_up_items"));
        items.addAll(loadItems(context, "pop_game_items"));
        return items;
    }

    private ArrayList<PopUpItem> loadItems(Context context, String name) {
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString(name, "");
        ArrayList<PopUpItem> items = null;
        try {
            items = new Gson().fromJson(json, new TypeToken<ArrayList<PopUpItem>>() {}.getType());
        } catch (JsonParseException e) {
            Log.e("PromoHelper", "pop-up items " + name + ": " + e.getMessage());
        }
        return items != null ? items : new ArrayList<PopUpItem>();
    }

    /** Opens the store listing of another app. */
    public void openInMarket(Context context, String packageName) {
        AllInOne.openListing(context, packageName, "popup", "pop_up");
    }

    public void openLink(Context context, String url) {
        openUrl(context, url);
    }

    /** Opens the web page in a browser. */
    public void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("PromoHelper", "no browser for " + url);
        }
    }
}
