package com.beldario.appid903.controls;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid903.views.BigCircleView;
import com.beldario.appid903.views.SmallCircleView;

/**
 * Holds the views of the map screen layout (drawer_n_activity) that the map chrome and the
 * activity chain work with, looked up once in BaseMapActivity.onCreate. The licence text and the
 * fragment host are handed over too but nothing here uses them.
 */
public class MapControlsLayout {
    public final BigCircleView plusButton;
    public final BigCircleView minusButton;
    /** The route button (open_gl_circle) that opens the directions panel. */
    public final BigCircleView routeButton;
    public final BigCircleView myPositionButton;
    public final SmallCircleView compassButton;
    public final SmallCircleView mode3dButton;
    public final CardView relationsCard;
    public final Button relationsBackButton;
    public final LinearLayout bigCircles;
    /** The container of the GL map view (open_gl_map_container). */
    public final FrameLayout mapContainer;
    public final FrameLayout compassContainer;
    public final FrameLayout mode3dContainer;
    public final Toolbar toolbar;
    public final CoordinatorLayout content;
    /** The search suggestion list (open_gl_results_container). */
    public final ListView suggestsView;
    /** The "nothing found" text under the search bar (open_gl_no_search_result). */
    public final TextView noSearchResultView;
    /** The ads banner container (open_gl_ads_container). */
    public final FrameLayout networkBanner;

    public MapControlsLayout(BigCircleView plusButton, BigCircleView minusButton, BigCircleView routeButton,
                             BigCircleView myPositionButton, SmallCircleView compassButton,
                             SmallCircleView mode3dButton, CardView relationsCard, Button relationsBackButton,
                             LinearLayout bigCircles, TextView licenseText, FrameLayout mapContainer,
                             FrameLayout compassContainer, FrameLayout mode3dContainer, Toolbar toolbar,
                             CoordinatorLayout content, FrameLayout frameContainer, ListView suggestsView,
                             TextView noSearchResultView, FrameLayout networkBanner) {
        this.plusButton = plusButton;
        this.minusButton = minusButton;
        this.routeButton = routeButton;
        this.myPositionButton = myPositionButton;
        this.compassButton = compassButton;
        this.mode3dButton = mode3dButton;
        this.relationsCard = relationsCard;
        this.relationsBackButton = relationsBackButton;
        this.bigCircles = bigCircles;
        this.mapContainer = mapContainer;
        this.compassContainer = compassContainer;
        this.mode3dContainer = mode3dContainer;
        this.toolbar = toolbar;
        this.content = content;
        this.suggestsView = suggestsView;
        this.noSearchResultView = noSearchResultView;
        this.networkBanner = networkBanner;
    }
}
