/*
 * Stand-in for org.oscim.layers.marker.MarkerSymbol of the VTM map renderer (org.mapsforge:vtm),
 * which needs OpenGL natives that no served jar has for these machines. Plain stand-in: the icon
 * of a marker, kept as an Android bitmap (VTM wraps it in its own bitmap type).
 */
package org.oscim.layers.marker;

import android.graphics.Bitmap;

public class MarkerSymbol {

    private final Bitmap bitmap;

    public MarkerSymbol(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
