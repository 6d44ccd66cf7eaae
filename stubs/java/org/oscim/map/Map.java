/*
 * Stand-in for org.oscim.map.Map of the VTM map renderer (org.mapsforge:vtm), which needs OpenGL
 * natives that no served jar has for these machines. Plain stand-in: it keeps the real map state
 * (position, layers, base map, theme name, screen size) and finds taps and long presses in the
 * touch input for its layers, but renders nothing. Unlike VTM's, it can be constructed on the JVM.
 */
package org.oscim.map;

import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.event.MotionEvent;
import org.oscim.tiling.TileSource;

public class Map {

    /**
     * A layer that receives the gestures on the map (TAP_EVENT, LONG_PRESS_EVENT), each with the
     * touch event that completed it.
     */
    public interface InputListener {
        /**
         * @return true when the gesture is consumed, so layers below it don't get it
         */
        boolean onInputEvent(Event e, MotionEvent motionEvent);
    }

    /** One finger put down and lifted again, shorter than a long press, without moving. */
    public static final Event TAP_EVENT = new Event();
    /** One finger held without moving for LONG_PRESS_TIMEOUT. */
    public static final Event LONG_PRESS_EVENT = new Event();

    private static final long LONG_PRESS_TIMEOUT = 500;
    /** A finger that moves farther than this (px) makes no tap or long press. */
    private static final float TOUCH_SLOP = 20;

    private static final int MIN_ZOOM = 0;
    private static final int MAX_ZOOM = 20;
    /** Web Mercator latitude limit. */
    private static final double MAX_LATITUDE = 85.05112877980659;

    private final MapPosition position = new MapPosition();
    private final Layers layers = new Layers(this);
    private final Viewport viewport = new Viewport(this);
    private TileSource tileSource;
    private boolean destroyed;
    private float downX;
    private float downY;
    /** Time of the pending gesture, or -1 when there is none. */
    private long downTime = -1;

    public Layers layers() {
        return layers;
    }

    public Viewport viewport() {
        return viewport;
    }

    /**
     * Asks for a new frame: nothing is rendered, the state is always current.
     */
    public void updateMap(boolean redraw) {
    }

    /**
     * @return a copy of the current position
     */
    public MapPosition getMapPosition() {
        MapPosition copy = new MapPosition();
        copy.copy(position);
        return copy;
    }

    /**
     * Moves the map; the zoom level is kept within MIN_ZOOM..MAX_ZOOM, the latitude within the
     * Mercator limits, the longitude within -180..180 and the tilt within 0..65 degrees.
     */
    public void setMapPosition(MapPosition mapPosition) {
        position.copy(mapPosition);
        position.setZoomLevel(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, mapPosition.getZoomLevel())));
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, mapPosition.getLatitude()));
        double lon = mapPosition.getLongitude();
        while (lon > 180) lon -= 360;
        while (lon < -180) lon += 360;
        position.setPosition(lat, lon);
        position.setBearing(mapPosition.getBearing() % 360);
        position.setTilt(Math.max(0, Math.min(65, mapPosition.getTilt())));
        updateMap(true);
    }

    /**
     * Opens the tile source and keeps it as the base map, closing the one before.
     */
    public TileSource.OpenResult setBaseMap(TileSource tileSource) {
        if (this.tileSource != null) {
            this.tileSource.close();
        }
        TileSource.OpenResult result = tileSource.open();
        this.tileSource = result.isSuccess() ? tileSource : null;
        updateMap(true);
        return result;
    }

    public TileSource getTileSource() {
        return tileSource;
    }

    /**
     * Selects the render theme by name (no theme is read: nothing is rendered).
     */
    public void setTheme(String theme) {
        updateMap(true);
    }

    /**
     * Follows a touch: a tap or long press of one finger that stays within TOUCH_SLOP goes to the
     * InputListener layers, topmost first, until one consumes it.
     */
    public boolean handleMotionEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = motionEvent.getX();
            downY = motionEvent.getY();
            downTime = motionEvent.getTime();
            return false;
        }
        if (downTime < 0 || destroyed) {
            return false;
        }
        if ((action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP)
                || Math.hypot(motionEvent.getX() - downX, motionEvent.getY() - downY) > TOUCH_SLOP) {
            downTime = -1;
            return false;
        }
        boolean longPress = motionEvent.getTime() - downTime >= LONG_PRESS_TIMEOUT;
        if (!longPress && action == MotionEvent.ACTION_MOVE) {
            return false;
        }
        downTime = -1;
        Event gesture = longPress ? LONG_PRESS_EVENT : TAP_EVENT;
        for (int i = layers.size() - 1; i >= 0; i--) {
            org.oscim.layers.Layer layer = layers.get(i);
            if (layer instanceof InputListener
                    && ((InputListener) layer).onInputEvent(gesture, motionEvent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Detaches every layer and closes the base map.
     */
    public void destroy() {
        layers.clear();
        if (tileSource != null) {
            tileSource.close();
            tileSource = null;
        }
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
