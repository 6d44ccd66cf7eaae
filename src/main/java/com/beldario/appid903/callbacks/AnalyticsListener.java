package com.beldario.appid903.callbacks;

public interface AnalyticsListener {
	/**
	 * The final flag tells whether the picked point becomes the route's start or its end.
	 */
	void setRoutePoint(String latitude, String longitude, String name, boolean isFrom);
	void disableTouristMode();
	void closeSearchView();
	void showSearchPoint();
	void onStatus(boolean status, String entered);
	void onHint(String hint);
	void onInfo(String info);
	void onAgree();
}
