/*
 * Fling listener that shows a toast for qualifying swipes. It claims every down event, because
 * GestureDetector needs that before it reports flings. The context is held in a static field, so
 * each new instance replaces the context that all instances use.
 */
package com.beldario.appid903.helper;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

    private final static String LOG_TAG = "MyGestureDetector";
    /**
     * Thresholds are in raw pixels and pixels per second, not scaled by density.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private static Context context;

    public MyGestureDetector(Context context) {
        MyGestureDetector.context = context;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            Log.d(LOG_TAG, "e1.getY()= " + e1.getY());
            Log.d(LOG_TAG, "e2.getY()= " + e2.getY());
            // Ignores flings whose horizontal travel exceeds 250 px. "UP" needs the start Y more
            // than 120 px below the end Y and a vertical speed over 200; a move from 500 to 350
            // with velocityY 300 qualifies. "Down" is the same travel the other way.
            if (Math.abs(e1.getX() - e2.getX()) > SWIPE_MAX_OFF_PATH)
                return false;
            // upward swipe
            if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                Toast.makeText(context, "UP Swipe", Toast.LENGTH_SHORT).show();
            } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                Toast.makeText(context, "Down Swipe", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
        // Always returns false, so the fling is never reported as consumed; exceptions such as a
        // null e1 are swallowed.
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true lets the detector keep tracking the gesture and later call onFling.
        return true;
    }
}
