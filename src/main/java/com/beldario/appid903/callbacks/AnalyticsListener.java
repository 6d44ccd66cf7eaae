package com.beldario.appid903.callbacks;

public interface AnalyticsListener {
	/**
	 * The final flag travels with each report alongside the category, action and label strings.
	 */
	void report(String category, String action, String label, boolean analytics);
	void onAnnounce();
	void onArrive();
	void onAttach();
	void onStatus(boolean status, String entered);
	void onHint(String hint);
	void onInfo(String info);
	void onAgree();
}
