/*
 * Stand-in for org.oscim.layers.marker.ItemizedLayer of the VTM map renderer (org.mapsforge:vtm),
 * which needs OpenGL natives that no served jar has for these machines. Plain stand-in: keeps the
 * markers and finds the one under a tap (within half its icon size); draws nothing.
 */
package org.oscim.layers.marker;

import android.graphics.PointF;

import org.oscim.event.Event;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.map.Map;

import java.util.List;

public class ItemizedLayer<Item extends MarkerItem> extends Layer implements Map.InputListener {

    /**
     * Told of the marker that was tapped.
     */
    public interface OnItemGestureListener<T> {
        boolean onItemSingleTapUp(int index, T item);
    }

    /** Hit radius (px) of a marker without an icon. */
    private static final float DEFAULT_RADIUS = 24;

    private final List<Item> items;
    private final MarkerSymbol defaultMarker;
    private final OnItemGestureListener<Item> listener;

    public ItemizedLayer(Map map, List<Item> list, MarkerSymbol defaultMarker,
                         OnItemGestureListener<Item> listener) {
        super(map);
        items = list;
        this.defaultMarker = defaultMarker;
        this.listener = listener;
    }

    public void removeAllItems() {
        items.clear();
    }

    @Override
    public boolean onInputEvent(Event e, MotionEvent motionEvent) {
        return e == Map.TAP_EVENT && onTap(motionEvent.getX(), motionEvent.getY());
    }

    /**
     * Tells the listener of the nearest marker whose icon covers (x, y).
     */
    private boolean onTap(float x, float y) {
        int nearest = -1;
        double nearestDistance = Double.MAX_VALUE;
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            PointF point = mMap.viewport().toScreenPoint(item.getPoint());
            double distance = Math.hypot(point.x - x, point.y - y);
            if (distance <= radius(item) && distance < nearestDistance) {
                nearest = i;
                nearestDistance = distance;
            }
        }
        return nearest >= 0 && listener != null && listener.onItemSingleTapUp(nearest, items.get(nearest));
    }

    private float radius(Item item) {
        MarkerSymbol symbol = item.getMarker() != null ? item.getMarker() : defaultMarker;
        if (symbol == null || symbol.getBitmap() == null) {
            return DEFAULT_RADIUS;
        }
        return Math.max(symbol.getBitmap().getWidth(), symbol.getBitmap().getHeight()) / 2f;
    }
}
