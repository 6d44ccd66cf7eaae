/*
 * Runs a route-planning panel with from and to buttons, a walk or car choice, and a bottom sheet
 * of ways to pick a point, and passes each choice to the host through MapListener. onCreateView
 * wires the views and restores the stored texts and route type. onViewCreated then slides the
 * panel in, using the height computed at the end of onCreateView. Tapping from or to opens the
 * sheet and records which endpoint is being chosen; a sheet pick calls the host with that endpoint
 * and collapses the sheet. hideDrawer slides the panel away and asks the host to close the
 * fragment once the animation ends.
 */
package com.beldario.appid903.fragments;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beldario.appid903.R;
import com.beldario.appid903.adapters.RouteInputAdapter;
import com.beldario.appid903.callbacks.MapListener;
import com.beldario.appid903.listeners.RecyclerTouchListener;
import com.beldario.appid903.helper.Prefs;

public class GetDirectionsFragment extends Fragment implements View.OnClickListener {


    private Button fromButton;
    private Button toButton;
    private Button generateButton;
    private BottomSheetBehavior sheetBehavior;
    private View blackBackground;
    /**
     * Color set by the host before the view is created; the default 0 is fully transparent.
     */
    private int drawerBackgroundColor = 0;
    /**
     * The endpoint the sheet is picking for: true for from, false for to.
     */
    private boolean isFromSelection = false;
    private MapListener callbacks;
    private LinearLayout drawerLayout;
    /**
     * Slide-in offset in pixels, fixed at 190 dp; it stays 0 until onCreateView runs.
     */
    private int drawerHeight = 0;
    /**
     * Texts stored by setFromText and setToText before the view exists. onCreateView applies them
     * once and only when they are non-empty, so otherwise the layout's own text stays.
     */
    private String fromText = "";
    private String toText = "";
    private ImageView walkButton;
    private ImageView carButton;
    /**
     * When true, onCreateView asks the host to load the last from and to points.
     */
    private boolean loadHistory = true;
    @Override
    public void onAttach(Context context) {
        Log.d("GetDirectionFragment", "onAttach");
        // Throws ClassCastException when the host does not implement MapListener.
        super.onAttach(context);
        try {
            callbacks = (MapListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnDirections");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has set drawerLayout and drawerHeight, both of which showDrawer
        // needs.
        showDrawer();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.get_directions_fragment, container, false);

        view.findViewById(R.id.get_directions_drawer_close).setOnClickListener(this);

        blackBackground = view.findViewById(R.id.get_directions_drawer_black_fon);
        blackBackground.setOnClickListener(this);

        RecyclerView bottomSheetRecyclerView = (RecyclerView) view.findViewById(R.id.get_directions_drawer_rv);
        bottomSheetRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), bottomSheetRecyclerView,
                new RecyclerTouchListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Sheet rows 0, 1 and 2 map to my location, catalog and favorites, and
                        // each is told which endpoint to fill. A tap on any row, even one beyond
                        // these three, collapses the sheet.
                        if (position == 0)
                            callbacks.useMyLocation(isFromSelection);
                        if (position == 1)
                            callbacks.openCatalog(isFromSelection);
                        if (position == 2)
                            callbacks.pickFavorite(isFromSelection);
                        collapseDrawer();
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                }));

        bottomSheetRecyclerView.setAdapter(new RouteInputAdapter(getContext()));
        sheetBehavior = BottomSheetBehavior.from(bottomSheetRecyclerView);
        // A peek height of 0 hides the collapsed sheet completely.
        sheetBehavior.setPeekHeight(0);

        drawerLayout = (LinearLayout) view.findViewById(R.id.get_directions_drawer_ll);
        drawerLayout.setBackgroundColor(drawerBackgroundColor);
        // Stays hidden until showDrawer makes it visible.
        drawerLayout.setVisibility(View.GONE);

        walkButton = (ImageView) view.findViewById(R.id.get_directions_drawer_walk);
        carButton = (ImageView) view.findViewById(R.id.get_directions_drawer_car);
        carButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useCarRoute();
            }
        });
        walkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                useWalkRoute();
            }
        });

        fromButton = (Button) view.findViewById(R.id.get_directions_drawer_from);
        if (!fromText.isEmpty()) {
            fromButton.setText(fromText);
        }
        toButton = (Button) view.findViewById(R.id.get_directions_drawer_to);
        if (!toText.isEmpty()) {
            toButton.setText(toText);
        }

        generateButton = (Button) view.findViewById(R.id.get_directions_drawer_generate);
        ImageView changeButton = (ImageView) view.findViewById(R.id.get_directions_drawer_change);
        // The swap control may be absent from the layout, so it is wired only when it is found.
        if (changeButton != null) {
            changeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callbacks.swapDirections();
                }
            });
        }

        setupFromButton();
        setupToButton();
        generateButton.setOnClickListener(this);

        Log.d("GetDirectionFragment", "isLoadHistory: " + loadHistory);
        // setFromButtonText and setToButtonText skip null buttons, so this call comes after the
        // buttons are found in case the host answers at once.
        if (loadHistory) {
            callbacks.loadFromDirection();
            callbacks.loadToDirection();
        }

        // Calling either route method also writes the route type back to Prefs.
        if (Prefs.isRoteTypeFoot()) {
            useWalkRoute();
        } else {
            useCarRoute();
        }

        // Start offset of the slide-in animation, in pixels
        drawerHeight = (int) (getContext().getResources().getDisplayMetrics().density * 190);
        // For example, a density of 2.0 gives an offset of 380 pixels.
        return view;
    }

    private void useCarRoute() {
        // The chosen mode is opaque, the other one half transparent.
        carButton.setAlpha(1f);
        walkButton.setAlpha(0.5f);
        // Persists the car choice so the next onCreateView restores it.
        Prefs.setRouteType(false);
    }

    private void useWalkRoute() {
        carButton.setAlpha(0.5f);
        walkButton.setAlpha(1f);
        Log.d("GetDirectionFragment", "foot");
        Prefs.setRouteType(true);
    }

    public void expandDrawer(boolean isFromButtonSelected) {
        isFromSelection = isFromButtonSelected;
        // The dimmed background covers the map, and a tap on it collapses the sheet.
        blackBackground.setVisibility(View.VISIBLE);
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public void collapseDrawer() {
        // The host is notified before the sheet closes.
        callbacks.onDrawerCollapsed();
        blackBackground.setVisibility(View.GONE);
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public void setToButtonText(String name) {
        // Does nothing before onCreateView, while toButton is still null; setToText covers that
        // case.
        if (toButton != null) {
            toButton.setText(name);
        }
    }

    public void setFromButtonText(String name) {
        if (fromButton != null) {
            fromButton.setText(name);
        }
    }

    private void setupToButton() {
        toButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandDrawer(false);
            }
        });
    }

    private void setupFromButton() {
        fromButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                expandDrawer(true);
            }
        });
    }

    public void hideDrawer() {
        // The drawer slides up by its own height and stays VISIBLE. The panel closes only when the
        // animation ends, not when it is cancelled.
        drawerLayout.animate().setDuration(250).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                callbacks.closeDirectionFragment();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).translationY(-drawerLayout.getHeight());
    }

    /**
     * Places the panel drawerHeight pixels above its slot and animates it down to 0 over 250 ms.
     * This offset is the fixed 190 dp, not the measured panel height that hideDrawer uses.
     */
    public void showDrawer() {
        drawerLayout.setTranslationY(-drawerHeight);
        drawerLayout.setVisibility(View.VISIBLE);
        drawerLayout.animate().setDuration(250).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).translationY(0);
    }

    public void setDrawerBackgroundColor(int drawerBackgroundColor) {
        this.drawerBackgroundColor = drawerBackgroundColor;
    }

    @Override
    public void onClick(View view) {
        // Clicks are matched by view id: the black background collapses the sheet and the close
        // control hides the panel.
        if (view.getId() == R.id.get_directions_drawer_black_fon) {
            collapseDrawer();
        }

        if (view.getId() == R.id.get_directions_drawer_close) {
            hideDrawer();
        }

        if (view.getId() == R.id.get_directions_drawer_generate) {
            // Generate hides the drawer only when the host has started the route; otherwise the
            // tap does nothing.
            if (!callbacks.requestRoute()) {
                hideDrawer();
            }
        }
    }

    public void setFromText(String text) {
        fromText = text;
    }

    public void setToText(String text) {
        toText = text;
    }

    /**
     * Takes effect only when set before the view is created.
     */
    public void setLoadHistory(boolean loadHistory) {
        this.loadHistory = loadHistory;
    }

    /**
     * Puts the panel back to its start before it is closed for a pick elsewhere (search): the
     * choice sheet collapsed and the dimmed background hidden. The from/to texts stay.
     */
    public void reset() {
        isFromSelection = false;
        // The null check covers calls made before onCreateView; sheetBehavior is set in the same
        // pass as blackBackground.
        if (blackBackground != null) {
            blackBackground.setVisibility(View.GONE);
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }
}
