/*
 * Stand-in for org.oscim.layers.marker.MarkerItem of the VTM map renderer (org.mapsforge:vtm),
 * which needs OpenGL natives that no served jar has for these machines. Plain stand-in: one marker
 * (its data, point and icon).
 */
package org.oscim.layers.marker;

import org.oscim.core.GeoPoint;

public class MarkerItem {

    /** The caller's data of this marker. */
    public final Object uid;
    private final GeoPoint geoPoint;
    private MarkerSymbol marker;

    public MarkerItem(Object uid, String title, String description, GeoPoint geoPoint) {
        this.uid = uid;
        this.geoPoint = geoPoint;
    }

    public GeoPoint getPoint() {
        return geoPoint;
    }

    /**
     * @return the item's own icon, or null for the layer's default one
     */
    public MarkerSymbol getMarker() {
        return marker;
    }

    public void setMarker(MarkerSymbol marker) {
        this.marker = marker;
    }
}
