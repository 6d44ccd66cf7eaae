/*
 * Supplies GraphHopper's Translation interface with turn-instruction text taken from the app's
 * Android string resources. Only tr produces text: it matches the key against a fixed set of
 * instruction names and returns the matching resource. Where a resource takes values, tr formats
 * one or two params into it. asMap, getLocale and getLanguage all return null. The context given
 * to the constructor is kept and used for every lookup.
 */
package com.beldario.appid903.helper;

import android.content.Context;
import android.util.Log;

import com.graphhopper.util.Translation;
import com.beldario.appid903.R;

import java.util.Locale;
import java.util.Map;

public class DirectionsLang implements Translation {

    /**
     * Used only to resolve string resources, so it must stay usable for as long as tr may be
     * called.
     */
    private Context context;

    private static final String TAG = "Test";

    public DirectionsLang(Context context) {
        this.context = context;
    }

    @Override
    public Map<String, String> asMap() {
        return null;
    }

    @Override
    public Locale getLocale() {
        return null;
    }

    @Override
    public String getLanguage() {
        return null;
    }

    /**
     * A key that takes params matches only when the params it needs are non-null. For example,
     * tr("roundabout_exit", 2) formats "2" into roundabout_exit, while tr("roundabout_exit",
     * (Object) null) matches no branch and falls through to the last case.
     */
    @Override
    public String tr(String key, Object... params) {
        // Every key is logged before matching, including keys that end up as unknown.
        Log.d(TAG, "key: " + key);
        if (key != null && key.equals("continue")) {
            return context.getString(R.string.continue_);
        } else if (key != null && key.equals("continue_onto") && params[0] != null) {
            return context.getString(R.string.continue_onto, String.valueOf(params[0]));
        } else if (key != null && key.equals("turn_left")) {
            return context.getString(R.string.turn_left);
        } else if (key != null && key.equals("turn_right")) {
            return context.getString(R.string.turn_right);
        } else if (key != null && key.equals("turn_slight_left")) {
            return context.getString(R.string.turn_slight_left);
        } else if (key != null && key.equals("turn_slight_right")) {
            return context.getString(R.string.turn_slight_right);
        } else if (key != null && key.equals("turn_sharp_left")) {
            return context.getString(R.string.turn_sharp_left);
        } else if (key != null && key.equals("turn_sharp_right")) {
            return context.getString(R.string.turn_sharp_right);
        } else if (key != null && key.equals("keep_left")) {
            return context.getString(R.string.keep_left);
        } else if (key != null && key.equals("keep_right")) {
            return context.getString(R.string.keep_right);
        } else if (key != null && key.equals("turn_onto") && params[0] != null && params[1] != null) {
            // Both params are converted with String.valueOf and fill the resource's two format
            // arguments in order. If either is null, the key falls through to the unknown text.
            return context.getString(R.string.turn_onto, String.valueOf(params[0]), String.valueOf(params[1]));
        } else if (key != null && key.equals("u_turn")) {
            return context.getString(R.string.u_turn);
        } else if (key != null && key.equals("finish")) {
            return context.getString(R.string.finish);
        } else if (key != null && key.equals("off_bike")) {
            return context.getString(R.string.off_bike);
        } else if (key != null && key.equals("roundabout_enter")) {
            return context.getString(R.string.roundabout_enter);
        } else if (key != null && key.equals("roundabout_exit") && params[0] != null) {
            return context.getString(R.string.roundabout_exit, String.valueOf(params[0]));
        } else if (key != null && key.equals("roundabout_exit_onto") && params[0] != null && params[1] != null) {
            return context.getString(R.string.roundabout_exit_onto, String.valueOf(params[0]), String.valueOf(params[1]));
        } else if (key != null && key.equals("way_contains_ford")) {
            return context.getString(R.string.way_contains_ford);
        } else if (key != null && key.equals("pt_start_trip") && params[0] != null) {
            return context.getString(R.string.pt_start_trip, String.valueOf(params[0]));
        } else if (key != null && key.equals("pt_end_trip") && params[0] != null) {
            return context.getString(R.string.pt_end_trip, String.valueOf(params[0]));
        } else if (key != null && key.equals("pt_transfer_to") && params[0] != null) {
            return context.getString(R.string.pt_transfer_to, String.valueOf(params[0]));
        } else {
            // Reached for a null key, an unlisted key, or a listed key that lacks a needed
            // non-null param. The key itself is passed as the format argument of the unknown
            // resource.
            return context.getString(R.string.unknown, key);
        }
    }
}
