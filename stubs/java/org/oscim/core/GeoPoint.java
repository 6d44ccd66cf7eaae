/*
 * Stand-in for org.oscim.core.GeoPoint of the VTM map renderer (org.mapsforge:vtm), which needs
 * OpenGL natives that no served jar has for these machines. Plain stand-in: a WGS84 point.
 */
package org.oscim.core;

/**
 * A latitude/longitude pair in degrees.
 */
public class GeoPoint {

    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
