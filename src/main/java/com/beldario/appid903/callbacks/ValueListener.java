/*
 * Declares a single callback that receives two strings, a result and a reason.
 */
package com.beldario.appid903.callbacks;

public interface ValueListener {
	void onValue(String success, String reason);
}
