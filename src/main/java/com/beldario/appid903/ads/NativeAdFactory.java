/*
 * Stand-in for the native ad rows of the favourites list: the app carries no ad SDK, so the row is
 * an empty FrameLayout that shows nothing.
 */
package com.beldario.appid903.ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class NativeAdFactory {

    private final Context context;

    public NativeAdFactory(Context context) {
        this.context = context;
    }

    /**
     * Returns the ad row; MarkersAdapter tells it from a marker row by its FrameLayout type.
     */
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        return new FrameLayout(context);
    }
}
