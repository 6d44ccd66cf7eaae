/*
 * Holds preference key names as static strings and adds no behaviour to InterstitialBaseActivity;
 * onCreate only calls up.
 */
package com.beldario.appid903.activities;

import android.os.Bundle;

public abstract class PreferenceKeys extends InterstitialBaseActivity {
    public static String savedPathJsonKey       = "saved_path_json";
    public static String isTlkitOnKey           = "is_tlkit_on";
    public static String isTrackerNewAbCheckedKey   = "is_tracker_new_ab_checked";
    public static String isTrackerFirstOnKey   = "is_tracker_first_on";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
