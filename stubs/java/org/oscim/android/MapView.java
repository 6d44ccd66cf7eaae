/*
 * Stand-in for org.oscim.android.MapView of the VTM map renderer (org.mapsforge:vtm-android), a
 * GLSurfaceView that needs OpenGL natives which no served jar has for these machines. Plain
 * stand-in: an ordinary View that holds its Map, gives it its size and its touch events, and
 * draws nothing.
 */
package org.oscim.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.oscim.event.MotionEvent;
import org.oscim.map.Map;

public class MapView extends View {

    private final Map map = new Map();

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setClickable(true);
    }

    public Map map() {
        return map;
    }

    public void onResume() {
        map.updateMap(true);
    }

    /** Nothing renders, so there is nothing to pause. */
    public void onPause() {
    }

    public void onDestroy() {
        map.destroy();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.viewport().setScreenSize(w, h);
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        return map.handleMotionEvent(new AndroidMotionEvent(event)) || super.onTouchEvent(event);
    }

    /**
     * An Android touch event as a map touch event.
     */
    private static class AndroidMotionEvent extends MotionEvent {
        private final android.view.MotionEvent event;

        AndroidMotionEvent(android.view.MotionEvent event) {
            this.event = event;
        }

        @Override
        public int getAction() {
            return event.getActionMasked();
        }

        @Override
        public float getX() {
            return event.getX();
        }

        @Override
        public float getY() {
            return event.getY();
        }

        @Override
        public long getTime() {
            return event.getEventTime();
        }
    }
}
