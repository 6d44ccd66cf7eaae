/*
 * Caches a title colour in memory and persists it in preferences. It also converts a JSON RGB
 * array into a packed colour int.
 */
package com.beldario.appid903.j;

import android.content.Context;
import android.graphics.Color;

import com.beldario.appid903.helper.MyPreferencesManager;

import org.json.simple.JSONArray;

public class ColorsManager
{
    Context context;
    int titleColor = 0;
        
    public ColorsManager(Context context)
    {
	this.context = context;
    }
        
    public int getTitleColor()
    {
	// Zero means not yet loaded, so a saved value of zero is re-read from preferences on every
	// call and reported as blue.
	if (titleColor != 0)
	    return titleColor;	
	
	MyPreferencesManager myPreferencesManager = new MyPreferencesManager(context);
	// load color value from sharedPreferences
	titleColor = myPreferencesManager.loadIntPreferences("titleColor");
	if (titleColor == 0)
	    return Color.BLUE;
	
	return titleColor;
    }
    
    public static int fromJsonArray(Object obj, int alpha)
    {
        JSONArray jsonArray = (JSONArray)obj;
        
	// Needs at least three entries whose text parses as integers. For example, [255, 0, 0] with
	// alpha 128 gives 0x80FF0000.
	return Color.argb(alpha, Integer.valueOf(jsonArray.get(0).toString()), Integer.valueOf(jsonArray.get(1).toString()), Integer.valueOf(jsonArray.get(2).toString()));
    }
    
    public void setTitleColor(int titleColor)
    {
	this.titleColor = titleColor;
	MyPreferencesManager myPreferencesManager = new MyPreferencesManager(context);
	// save color value to sharedPreferences
	myPreferencesManager.saveIntPreferences("titleColor", this.titleColor);
    }
}
