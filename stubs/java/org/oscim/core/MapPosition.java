/*
 * Stand-in for org.oscim.core.MapPosition of the VTM map renderer (org.mapsforge:vtm), which needs
 * OpenGL natives that no served jar has for these machines. Plain stand-in: the position state.
 */
package org.oscim.core;

/**
 * Centre, zoom level, bearing and tilt of a map.
 */
public class MapPosition {

    private double latitude;
    private double longitude;
    private int zoomLevel;
    private float bearing;
    private float tilt;

    public MapPosition setPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        return this;
    }

    public MapPosition setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
        return this;
    }

    public MapPosition setBearing(float bearing) {
        this.bearing = bearing;
        return this;
    }

    public MapPosition setTilt(float tilt) {
        this.tilt = tilt;
        return this;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public float getBearing() {
        return bearing;
    }

    public float getTilt() {
        return tilt;
    }

    /**
     * Takes over every value of the other position.
     */
    public void copy(MapPosition other) {
        latitude = other.latitude;
        longitude = other.longitude;
        zoomLevel = other.zoomLevel;
        bearing = other.bearing;
        tilt = other.tilt;
    }
}
