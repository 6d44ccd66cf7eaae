/*
 * Stand-in for org.oscim.map.Layers of the VTM map renderer (org.mapsforge:vtm), which needs
 * OpenGL natives that no served jar has for these machines. Plain stand-in: the ordered layer
 * list of a map (bottom first).
 */
package org.oscim.map;

import org.oscim.layers.Layer;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class Layers extends AbstractList<Layer> {

    private final Map map;
    private final List<Layer> layerList = new ArrayList<>();

    Layers(Map map) {
        this.map = map;
    }

    @Override
    public Layer get(int index) {
        return layerList.get(index);
    }

    @Override
    public int size() {
        return layerList.size();
    }

    @Override
    public void add(int index, Layer layer) {
        layerList.add(index, layer);
        map.updateMap(true);
    }

    @Override
    public Layer remove(int index) {
        Layer layer = layerList.remove(index);
        map.updateMap(true);
        return layer;
    }
}
