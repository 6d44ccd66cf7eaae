package com.beldario.appid903.helper;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Display sizes in pixels. The methods without a Context read the system display metrics.
 */
public final class DimenUtil {

    public static int getDisplayHeightPx() {
        return getMetrics().heightPixels;
    }

    public static int getDisplayWidthPx() {
        return getMetrics().widthPixels;
    }

    /**
     * The platform's status_bar_height dimension, or 0 when the platform has none.
     */
    public static int getStatusBarHeightPx(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static int roundedDpToPx(float dp) {
        return Math.round(dp * getMetrics().density);
    }

    private static DisplayMetrics getMetrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    private DimenUtil() {
    }
}
