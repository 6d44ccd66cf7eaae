package com.beldario.appid903.search;

import com.beldario.appid903.helper.LogUtils;
import com.beldario.appid903.helper.Prefs;

/**
 * A class to handle list of styles and get current style of map.
 */
public class MapStyles {

	/**
	 * There are three display names but only two style files. Index 0 "Auto" is resolved at
	 * runtime.
	 */
	public static final CharSequence[] styleNames = {" Auto ", " Low ", " High "};
	private static final String[] styleFiles = {"low0.10","high0.10"};
	
	public static String currentStyle() {
		final int style = resolveStyleIndex();
		// resolveStyleIndex only returns 0 or 1, so the fallback to 1 does not trigger.
		return styleFiles[style == 0 || style == 1 ? style : 1];
	}
	
	private static int resolveStyleIndex() {
		int style = loadSavedStyle();
		// Auto (0) on a powerful device maps to high. Otherwise Auto uses the web style.
		if (Prefs.isDevicePower() && style==0) {
			style = 2;
		} else if (style==0){
			style = styleFromWeb();
		}

		// Style 2 maps to file index 1 (high). Everything else maps to 0 (low). For example, a web
		// value of 5 becomes 2, which selects high, while a web value of 1 selects low.
		return style == 2 ? 1 : 0;
	}

	public static int loadSavedStyle() {
		int style = Prefs.getSavedMapStyle();
		LogUtils.debug("StylesHelper", "Saved style: " + style);
		// Any saved value other than 0 or 1 is treated as 2.
		return style == 0 ? 0 : style == 1 ? 1 :2;
	}
	
	private static int styleFromWeb() {
		int style = Prefs.getMapStyleFromWeb();
		// An out-of-range web value (below 0 or above 2) gives 2, which means high. Values 0 to 2
		// are taken as they are.
		return style < 0 || style > 2 ? 2 : style;
	}
}
