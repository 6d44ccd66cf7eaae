/*
 * Stand-in for org.oscim.map.Viewport of the VTM map renderer (org.mapsforge:vtm), which needs
 * OpenGL natives that no served jar has for these machines. Plain stand-in: the screen size of a
 * map and the Web Mercator projection between screen pixels and coordinates (256 px tiles,
 * bearing applied, tilt ignored).
 */
package org.oscim.map;

import android.graphics.PointF;

import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;

public class Viewport {

    private static final int TILE_SIZE = 256;

    private final Map map;
    private int width;
    private int height;

    Viewport(Map map) {
        this.map = map;
    }

    public void setScreenSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * @return the coordinates under the screen pixel (x, y)
     */
    public GeoPoint fromScreenPoint(float x, float y) {
        MapPosition pos = map.getMapPosition();
        double size = worldSize(pos);
        double dx = x - width / 2.0;
        double dy = y - height / 2.0;
        double rad = Math.toRadians(pos.getBearing());
        double rx = dx * Math.cos(rad) - dy * Math.sin(rad);
        double ry = dx * Math.sin(rad) + dy * Math.cos(rad);
        double mx = lonToX(pos.getLongitude()) + rx / size;
        double my = latToY(pos.getLatitude()) + ry / size;
        double lon = mx * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new GeoPoint(lat, lon);
    }

    /**
     * @return the screen pixel of the coordinates
     */
    public PointF toScreenPoint(GeoPoint geoPoint) {
        MapPosition pos = map.getMapPosition();
        double size = worldSize(pos);
        double rx = (lonToX(geoPoint.getLongitude()) - lonToX(pos.getLongitude())) * size;
        double ry = (latToY(geoPoint.getLatitude()) - latToY(pos.getLatitude())) * size;
        double rad = Math.toRadians(-pos.getBearing());
        double dx = rx * Math.cos(rad) - ry * Math.sin(rad);
        double dy = rx * Math.sin(rad) + ry * Math.cos(rad);
        return new PointF((float) (dx + width / 2.0), (float) (dy + height / 2.0));
    }

    private static double worldSize(MapPosition pos) {
        return TILE_SIZE * Math.pow(2, pos.getZoomLevel());
    }

    private static double lonToX(double lon) {
        return (lon + 180) / 360;
    }

    private static double latToY(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
