package com.beldario.appid903.search;

import org.oscim.core.GeoPoint;
import org.oscim.event.Event;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.map.Map;

/**
 * Base for map layers that also receive map input events. A long press on the map is handed on
 * to onLongPress with its point on the map.
 */
public abstract class BaseMapLayer extends Layer implements Map.InputListener {

	public BaseMapLayer(Map map) {
		super(map);
	}

	/**
	 * Called once for each long press.
	 */
	protected abstract void onLongPress(GeoPoint point);

	@Override
	public boolean onInputEvent(Event e, MotionEvent motionEvent) {
		if (e != Map.LONG_PRESS_EVENT) {
			return false;
		}
		onLongPress(mMap.viewport().fromScreenPoint(motionEvent.getX(), motionEvent.getY()));
		return true;
	}
}
