package com.beldario.appid903.search;

import org.oscim.layers.Layer;
import org.oscim.map.Map;

/**
 * Base for map layers that also receive map input events.
 */
public abstract class BaseMapLayer extends Layer implements Map.InputListener {

	public BaseMapLayer(Map map) {
		super(map);
	}

}
