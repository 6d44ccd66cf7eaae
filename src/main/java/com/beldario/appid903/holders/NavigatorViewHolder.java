package com.beldario.appid903.holders;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The views of the navigator panel (layout navigator), looked up once by NavigatorFragment: the
 * prepare row with Go/Cancel and the total distance, the hint row with the next turn, and the
 * reload row shown off route. Go and Cancel only get their click listener from the fragment, so
 * they are not kept.
 */
public class NavigatorViewHolder {
    public final LinearLayout prepareRoot;
    public final FrameLayout hintsRoot;
    public final TextView totalDistance;
    public final TextView nextHintDistance;
    public final TextView nextHintText;
    public final ProgressBar hintLoader;
    /** The panel itself; a CoordinatorLayout child, whose top margin keeps it below the status bar. */
    public final LinearLayout navigatorRoot;
    public final LinearLayout reloadRoot;
    public final ImageView hintIcon;
    public final TextView infoDistance;

    public NavigatorViewHolder(Button go, Button cancel, LinearLayout prepareRoot, FrameLayout hintsRoot,
                               TextView totalDistance, TextView nextHintDistance, TextView nextHintText,
                               ProgressBar hintLoader, LinearLayout navigatorRoot, LinearLayout reloadRoot,
                               ImageView hintIcon, TextView infoDistance) {
        this.prepareRoot = prepareRoot;
        this.hintsRoot = hintsRoot;
        this.totalDistance = totalDistance;
        this.nextHintDistance = nextHintDistance;
        this.nextHintText = nextHintText;
        this.hintLoader = hintLoader;
        this.navigatorRoot = navigatorRoot;
        this.reloadRoot = reloadRoot;
        this.hintIcon = hintIcon;
        this.infoDistance = infoDistance;
    }
}
