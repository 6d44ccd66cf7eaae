/*
 * Declares two hooks: a JSON download trigger and a resume notification.
 */
package com.beldario.appid903.helper;

public interface ActivityInterface {
	void downloadJSON();

    void onResume();
}
