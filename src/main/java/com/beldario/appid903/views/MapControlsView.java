package com.beldario.appid903.views;

import android.location.Location;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.beldario.appid903.R;
import com.beldario.appid903.activities.BaseMapActivity;
import com.beldario.appid903.callbacks.NavigationGuidance;
import com.beldario.appid903.controls.MapControlsLayout;
import com.beldario.appid903.fragments.CatalogFragment;
import com.beldario.appid903.fragments.ProFragment;
import com.beldario.appid903.helper.LogUtils;

import org.oscim.android.MapView;
import org.oscim.core.MapPosition;
import org.oscim.layers.Layer;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.map.Map;

/**
 * Presenter of the map chrome: the zoom, my position, compass and 3D buttons, the map loader, the
 * message bar, the relations panel, and the catalogue and Pro screens shown over the map in
 * map_frame_container. It drives the map of the map view in the map container. The buttons are
 * shown only while nothing covers the map (search, catalogue, a panel, a pop-up or the Pro
 * screen).
 */
public class MapControlsView {
    private static final String PRO_TAG = "pro_fragment";
    private static final String CATALOG_TAG = "catalog_fragment";
    private static final float TILT_3D = 60f;

    private final BaseMapActivity activity;
    private final MapControlsLayout layout;
    private final int color;
    private final FragmentManager fragmentManager;
    private ProgressBar loader;

    private boolean searchActive = false;
    private boolean overlayShown = false;
    private boolean panelShown = false;
    private boolean popUpOpened = false;
    private boolean markerOpened = false;
    private boolean downloadRequired = false;

    public MapControlsView(BaseMapActivity activity, MapControlsLayout layout, int color) {
        this.activity = activity;
        this.layout = layout;
        this.color = color;
        this.fragmentManager = activity.getSupportFragmentManager();
    }

    /**
     * The map of the map view in the map container (a new map file brings a new view), or null.
     */
    private Map map() {
        for (int i = 0; i < layout.mapContainer.getChildCount(); i++) {
            if (layout.mapContainer.getChildAt(i) instanceof MapView) {
                return ((MapView) layout.mapContainer.getChildAt(i)).map();
            }
        }
        return null;
    }

    /**
     * Colours the buttons and puts the loader over the map container until init() runs.
     */
    public void initialize() {
        layout.plusButton.setPressedBackground(color);
        layout.minusButton.setPressedBackground(color);
        layout.routeButton.setPressedBackground(color);
        layout.myPositionButton.setPressedBackground(color);
        layout.compassButton.setPressedBackground(color);
        layout.mode3dButton.setPressedBackground(color);
        loader = new ProgressBar(activity);
        layout.mapContainer.addView(loader, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void attachListeners() {
        layout.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomBy(1);
            }
        });
        layout.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomBy(-1);
            }
        });
        layout.myPositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMyPosition();
            }
        });
        layout.compassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turnNorth();
            }
        });
        layout.mode3dButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle3d();
            }
        });
        layout.relationsBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInfoPanel();
            }
        });
        // Panels leave through the back stack too (back key), so the buttons follow it.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (fragmentManager.getBackStackEntryCount() == 0) {
                    popUpOpened = false;
                }
                refresh();
            }
        });
    }

    /**
     * Called once the screen is built: the map is ready, so the loader goes and the buttons show
     * the map's state.
     */
    public void init() {
        Map map = map();
        if (map == null) {
            return;
        }
        hideLoader();
        layout.mode3dButton.setSelected(map.getMapPosition().getTilt() > 0);
        map.updateMap(true);
        refresh();
    }

    /** True when the map has its map file open. */
    public boolean isLoaded() {
        Map map = map();
        return map != null && map.getTileSource() != null;
    }

    private void zoomBy(int step) {
        Map map = map();
        if (map == null) {
            return;
        }
        MapPosition position = map.getMapPosition();
        position.setZoomLevel(position.getZoomLevel() + step);
        map.setMapPosition(position);
    }

    /**
     * Centres the map on the last known location and follows it; without one, says so.
     */
    private void showMyPosition() {
        Map map = map();
        Location location = activity instanceof NavigationGuidance ? ((NavigationGuidance) activity).getLocation() : null;
        if (map == null || location == null) {
            showMessage(activity.getString(R.string.map_my_position_not_found));
            return;
        }
        MapPosition position = map.getMapPosition();
        position.setPosition(location.getLatitude(), location.getLongitude());
        map.setMapPosition(position);
        layout.myPositionButton.setSelected(true);
    }

    private void turnNorth() {
        Map map = map();
        if (map == null) {
            return;
        }
        MapPosition position = map.getMapPosition();
        position.setBearing(0);
        map.setMapPosition(position);
    }

    private void toggle3d() {
        Map map = map();
        if (map == null) {
            return;
        }
        MapPosition position = map.getMapPosition();
        position.setTilt(position.getTilt() > 0 ? 0 : TILT_3D);
        map.setMapPosition(position);
        layout.mode3dButton.setSelected(position.getTilt() > 0);
    }

    /** Stops following the location. */
    public void hideTracking() {
        layout.myPositionButton.setSelected(false);
    }

    /** Stops what the chrome runs: the loader and the location following. */
    public void stop() {
        hideLoader();
        hideTracking();
    }

    public void hideLoader() {
        if (loader != null) {
            loader.setVisibility(View.GONE);
        }
    }

    /** Shows a message in a bar at the bottom of the screen. */
    public void showMessage(String text) {
        LogUtils.debug("MapControlsView", "showMessage: " + text);
        Snackbar.make(layout.content, text, Snackbar.LENGTH_LONG).show();
    }

    /** Hides the buttons at once, e.g. before the Pro screen opens. */
    public void hideControls() {
        layout.bigCircles.setVisibility(View.GONE);
        layout.compassContainer.setVisibility(View.GONE);
        layout.mode3dContainer.setVisibility(View.GONE);
    }

    /**
     * Shows or hides the buttons by what covers the map now.
     */
    public void refresh() {
        boolean covered = searchActive || overlayShown || panelShown || popUpOpened
                || fragmentManager.findFragmentByTag(PRO_TAG) != null;
        layout.bigCircles.setVisibility(covered || markerOpened ? View.GONE : View.VISIBLE);
        int mapButtons = covered || downloadRequired ? View.GONE : View.VISIBLE;
        layout.compassContainer.setVisibility(mapButtons);
        layout.mode3dContainer.setVisibility(mapButtons);
    }

    /** Without location permission there is no position to show. */
    public void onPermissionDenied() {
        layout.myPositionButton.setVisibility(View.GONE);
    }

    /** Enables or disables the map buttons. */
    public void setMapEnabled(boolean enabled) {
        layout.plusButton.setEnabled(enabled);
        layout.minusButton.setEnabled(enabled);
        layout.myPositionButton.setEnabled(enabled);
        layout.compassButton.setEnabled(enabled);
        layout.mode3dButton.setEnabled(enabled);
    }

    /** Whether an input overlay (search, catalogue) lies over the map. */
    public void setOverlayShown(boolean overlay) {
        overlayShown = overlay;
        refresh();
    }

    /** Whether a panel (directions, navigator) covers the map; false brings the buttons back. */
    public void setPanelShown(boolean covered) {
        panelShown = covered;
        refresh();
    }

    /** The search bar opened or closed. */
    public void setSearchActive(boolean active) {
        searchActive = active;
        refresh();
    }

    /** The search bar shows or, on false, closes with its overlays. */
    public void setSearchVisible(boolean visible) {
        if (!visible) {
            hideOverlays();
        }
        setSearchActive(visible);
    }

    /** Takes the overlays (catalogue) off the map. */
    public void hideOverlays() {
        overlayShown = false;
        setCatalogVisible(false);
        refresh();
    }

    public void hideInfoPanel() {
        layout.relationsCard.setVisibility(View.GONE);
    }

    /**
     * Shows or hides the catalogue of categories (CatalogFragment) over the map.
     */
    public void setCatalogVisible(boolean visible) {
        Fragment catalog = fragmentManager.findFragmentByTag(CATALOG_TAG);
        if (visible && catalog == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.map_frame_container, CatalogFragment.newInstance(), CATALOG_TAG)
                    .commitAllowingStateLoss();
        } else if (!visible && catalog != null) {
            fragmentManager.beginTransaction().remove(catalog).commitAllowingStateLoss();
        }
    }

    /**
     * Shows the catalogue for the route picker: its history rows give their point to the route's
     * start (isFrom) or end instead of opening it.
     */
    public void showPointCatalog(boolean isFrom) {
        fragmentManager.executePendingTransactions();
        setCatalogVisible(false);
        CatalogFragment catalog = CatalogFragment.newInstance();
        catalog.setCoordinatesMode(true);
        catalog.setMarkerFlag(isFrom);
        fragmentManager.beginTransaction()
                .add(R.id.map_frame_container, catalog, CATALOG_TAG)
                .commitAllowingStateLoss();
    }

    /**
     * Opens the Pro screen (ProFragment) on the given page; back closes it.
     */
    public void showCalculation(int page) {
        if (fragmentManager.findFragmentByTag(PRO_TAG) != null) {
            return;
        }
        hideControls();
        fragmentManager.beginTransaction()
                .add(R.id.map_frame_container, ProFragment.newInstance(page), PRO_TAG)
                .addToBackStack(PRO_TAG)
                .commitAllowingStateLoss();
    }

    /** Closes the Pro screen. */
    public void hideCalculation() {
        if (fragmentManager.findFragmentByTag(PRO_TAG) != null) {
            fragmentManager.popBackStack(PRO_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void setPopUpOpened(boolean opened) {
        popUpOpened = opened;
        refresh();
    }

    /** Without a map file there is nothing to turn or tilt. */
    public void setDownloadRequired(boolean required) {
        downloadRequired = required;
        refresh();
    }

    public void onMarkerOpened() {
        markerOpened = true;
        refresh();
    }

    public void onMarkerClosed() {
        markerOpened = false;
        refresh();
    }

    /** Removes every marker from the map. */
    public void clearMarkers() {
        Map map = map();
        if (map == null) {
            return;
        }
        for (Layer layer : map.layers()) {
            if (layer instanceof ItemizedLayer) {
                ((ItemizedLayer<?>) layer).removeAllItems();
            }
        }
        map.updateMap(true);
    }

    /** Removes every drawn route from the map. */
    public void clearRoutes() {
        Map map = map();
        if (map == null) {
            return;
        }
        for (Layer layer : map.layers()) {
            if (layer instanceof PathLayer) {
                ((PathLayer) layer).clearPath();
            }
        }
        map.updateMap(true);
    }

    public void clearMapObjects() {
        clearMarkers();
        clearRoutes();
    }
}
