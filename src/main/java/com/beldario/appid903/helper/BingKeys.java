package com.beldario.appid903.helper;

import java.util.Random;

/**
 * Contains Bing Maps access keys.
 */
public class BingKeys {
	private static final String key1 = "YOUR_BING_MAPS_KEY_1";
	private static final String key2 = "YOUR_BING_MAPS_KEY_2";
	private static final String key3 = "YOUR_BING_MAPS_KEY_3";

	static String[] keys = new String[] { key1, key2, key3 };

	public static String getKey() {
		// Picks index 0, 1 or 2 uniformly, matching the three keys in the array.
		int item = randInt(0, 2);
		return keys[item];
	}

	// returns a random integer between min and max
	private static int randInt(int min, int max) {
		Random rand = new Random();
		// The +1 makes max inclusive: randInt(0, 2) gives nextInt(3), so 0 to 2.
		return rand.nextInt((max - min) + 1) + min;
	}	
}
