package com.beldario.appid903.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.beldario.appid903.MyApplication;

/**
 * Store listings: the all-in-one app (the city guides the drawer names), which holds the offline maps of every city, and the apps of
 * other cities. The term names the place in this app the user came from.
 */
public class AllInOne {

    public static final String PACKAGE_NAME = "com.beldario.cityguides";

    public static void openInAppStore(String term) {
        openListing(MyApplication.getAppContext(), PACKAGE_NAME, "allinone", term);
    }

    /**
     * Opens the store app on the listing of packageName, or its web page when no store app is
     * installed; the referrer carries the campaign tags.
     */
    public static void openListing(Context context, String packageName, String medium, String term) {
        String query = "?id=" + packageName + "&referrer=utm_source%3Dmyapps%26utm_medium%3D" + medium
                + "%26utm_term%3D" + term;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details" + query));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("http://play.google.com/store/apps/details" + query));
            context.startActivity(intent);
        }
    }
}
