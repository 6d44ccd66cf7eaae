/*
 * Returns a fixed key string to callers through getKey.
 */
package com.beldario.appid903.config;

public class ApiKeyProvider {

	public String getKey(){
		return "YOUR_API_KEY";
	}
	
}
