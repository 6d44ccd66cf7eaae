/*
 * Fills its bounds with one solid colour, given at construction.
 */
package com.beldario.appid903.helper;

import android.graphics.drawable.ShapeDrawable;

public class RectDrawble extends ShapeDrawable {
    public RectDrawble(int color)
    {
        getPaint().setColor(color);
    }
}
