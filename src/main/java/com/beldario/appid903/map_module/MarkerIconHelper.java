/*
 * Builds the bitmap used as a map marker icon for one attraction row. The stroke colour comes from
 * the row's "ratingPlus" value. A cached picture on disk named after the server id is tried first,
 * then, only when granted is true, the remote icon url. Both are loaded through Picasso, resized
 * to a 68 dp square and cut to a circle. If the row has no icon url, or neither source yields a
 * bitmap, the bundled normal pin is used. Both loads use Picasso's blocking get, which must not
 * run on the main thread.
 */
package com.beldario.appid903.map_module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.beldario.appid903.R;
import com.beldario.appid903.j.ColorsManager;
import com.beldario.appid903.helper.Helper;
import com.beldario.appid903.helper.LogUtils;
import com.beldario.appid903.helper.Settings;
import com.beldario.appid903.views.CircleTransform;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class MarkerIconHelper {
    final String LOG_TAG = "MarkerIconHelper";

    private String appId = "";
    private Helper helper;

    private Context context;
    private ColorsManager colorsManager;

    public MarkerIconHelper(Context context, String appId) {
        this.context = context;
        colorsManager = new ColorsManager(context);

        this.appId = appId;
        helper = new Helper(context);
    }


    public Bitmap getBitmapIconForAttractions(HashMap<String, String> hashMap, boolean granted) {


        LogUtils.debug(LOG_TAG, "getBitmapIconForAttractions");
        Bitmap destinationBitmap = null;

        String iconUrl = hashMap.get("icon_url");
        String serverId = hashMap.get("server_id");

        // Integer.parseInt also throws NumberFormatException on null, so a missing or non-numeric
        // "ratingPlus" leaves the value at 0.
        int ratingPlus = 0;
        try {
            String plus = hashMap.get("ratingPlus");
            ratingPlus = Integer.parseInt(plus);
        } catch (NumberFormatException e) {

        }



        int strokeColor;
        // A value above 100, such as 101, gives a gold ring; 100 or less gives white.
        if(ratingPlus > 100) {
            strokeColor = Color.parseColor("#FFD700");
        } else {
            strokeColor = Color.WHITE;
        }

        // The network is tried only when the local file yields no bitmap and granted is true.
        if (iconUrl != null && !iconUrl.isEmpty()) {
            destinationBitmap = bitmapFromFile(serverId, strokeColor);
            if (destinationBitmap == null) {
                if (granted) {
                    destinationBitmap = bitmapFromUrl(iconUrl, strokeColor);
                }
            }
        } else {
            destinationBitmap = getNormalBitmap();
        }

        // Covers every remaining null, for example a missing file with granted false.
        if (destinationBitmap == null) {
            LogUtils.debug(LOG_TAG, "bitmap == null");
            destinationBitmap = getNormalBitmap();
        }

        return destinationBitmap;
    }


    /**
     * Download media from url
     * This is synch, and using only from the background thread
     * @param iconUrl - url of media
     * @param strokeColor - color of the circle stroke
     */
    private Bitmap bitmapFromUrl(String iconUrl, int strokeColor) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // 70 - 2 dp is converted to pixels for the screen density, for example 136 px at density
        // 2.0.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                70 - 2, dm);

        Bitmap bitmap = null;


            try {
                bitmap = Picasso.with(context)
                        .load(Settings.url(iconUrl))
                        .resize(size, size)
                        .transform(new CircleTransform(250, 0, strokeColor))
                        .get();
            } catch (IOException e) {
                // An IO failure yields the default pin directly instead of null.
                bitmap = getNormalBitmap();
            }




        return bitmap;
    }

    private Bitmap bitmapFromFile(String serverId, int strokeColor) {
        Bitmap bitmap = null;

        // The cached picture is looked up by app id and server id under the folder that Helper
        // returns.
        File myFile = new File(helper.getMobotexFolder() + "pics/" + this.appId + "/" + serverId + ".jpg");

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                70 - 2, dm);



        try {
            bitmap = Picasso.with(context)
                    .load(myFile)
                    .resize(size, size)
                    .transform(new CircleTransform(250, 0, strokeColor))
                    .get();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception e: " + e);
        }
        return bitmap;
    }




    private Bitmap getNormalBitmap() {
        Drawable drawable = getDrawableById(R.drawable.normal_pin);
        return drawableToBitmap(drawable);

    }



    private Drawable getDrawableById(int resId) {
        return context.getResources().getDrawable(resId);
    }



    private Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned as is. Any other drawable is drawn into a new
        // ARGB_8888 bitmap of its intrinsic size.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }


}
