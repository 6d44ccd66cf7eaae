/*
 * Stand-in for org.oscim.layers.Layer of the VTM map renderer (org.mapsforge:vtm), which needs
 * OpenGL natives that no served jar has for these machines. Plain stand-in: a layer of a map,
 * drawn by nothing.
 */
package org.oscim.layers;

import org.oscim.map.Map;

public abstract class Layer {

    protected final Map mMap;

    public Layer(Map map) {
        mMap = map;
    }

    public Map map() {
        return mMap;
    }
}
