/*
 * Stand-in for org.oscim.layers.PathLayer of the VTM map renderer (org.mapsforge:vtm), which needs
 * OpenGL natives that no served jar has for these machines. Plain stand-in: keeps the line's
 * points; draws nothing.
 */
package org.oscim.layers;

import org.oscim.core.GeoPoint;
import org.oscim.map.Map;

import java.util.ArrayList;
import java.util.List;

public class PathLayer extends Layer {

    private final List<GeoPoint> points = new ArrayList<>();

    public PathLayer(Map map, int lineColor, float lineWidth) {
        super(map);
    }

    public void addPoint(GeoPoint point) {
        points.add(point);
    }

    public void clearPath() {
        points.clear();
    }

    /**
     * @return the points of the line, in order (the layer's own list)
     */
    public List<GeoPoint> getPoints() {
        return points;
    }
}
