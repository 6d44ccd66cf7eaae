package com.beldario.appid903.activities;

import android.Manifest;
import android.location.Location;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.view.View;

import com.beldario.appid903.R;
import com.beldario.appid903.objects.Marker;
import com.beldario.appid903.search.MapStyles;
import com.beldario.appid903.database.MarkersTable;
import com.beldario.appid903.map_module.MapHelper;
import com.beldario.appid903.map_module.MarkerIconHelper;
import com.beldario.appid903.search.BaseMapLayer;

import org.oscim.android.MapView;
import org.oscim.core.MapPosition;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Viewport;

import java.io.File;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;

/**
 * The map layer of the map screen, between DownloadActivity and InfoWindowBaseActivity: it owns
 * the GL map view and its map, the markers and search results on it, the route bar and the
 * location updates that the classes below use.
 */
public abstract class BaseActivity extends InfoWindowBaseActivity {

    // ---- map view and screen state ----

    /** The GL map view in open_gl_map_container; openMap puts a new one there for a map file. */
    protected MapView mapSurface;
    /** The map of mapSurface. */
    protected org.oscim.map.Map map;
    /** The favourites of this guide (user table), drawn with the markers. */
    protected SparseArray<HashMap<String, String>> favorites = new SparseArray<>();

    /**
     * Puts the map view into its container and opens the offline map when its files are there and
     * valid; a map of an old format asks for an update instead. Then the favourites are loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attachMapView();
        controlsView.setDownloadRequired(true);
        if (hasStoragePermission() && isOfflineMapExists()) {
            if (areMapFilesValid()) {
                openMap(getOfflineMapPath());
            } else {
                controlsView.showMessage(getString(R.string.update_your_map));
            }
        }
        onDone();
    }

    /** Puts a new map view under the controls in the map container. */
    private void attachMapView() {
        mapSurface = new MapView(this);
        map = mapSurface.map();
        controlsLayout.mapContainer.addView(mapSurface, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onResume() {
        super.onResume();
        mapSurface.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapSurface.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapSurface.onDestroy();
    }

    /** Loads the search results of the current search state (category, point, all hits). */
    public abstract SparseArray<HashMap<String, String>> loadSearchResults();

    /** Takes the markers and routes off the map. */
    public abstract void clearMap();

    /** Shows the interstitial ad when it may be shown. */
    public abstract void showAd();

    /** False when the offline map files are of an old format or damaged. */
    public abstract boolean areMapFilesValid();

    /** Sets the home icon of the action bar. */
    public abstract void configureActionBar();

    /** The map files are set up: the favourites are loaded onto the map. */
    @Override
    public void onDone() {
        refreshAppData();
    }

    /** The saved location becomes the centre of the map. */
    @Override
    public void initContent() {
        refreshInstructions();
    }

    /** The pop-up's premium item opens the Pro screen on that page. */
    @Override
    public void showPremiumPage(int page) {
        applyCalculationResult(page);
    }

    @Override
    public void addMarker(Marker marker) {
        mapRequester.addFavorite(marker, appId);
    }

    @Override
    public void removeMarker(Marker marker) {
        mapRequester.removeFavorite(marker, appId);
    }

    /** True when the place with this server id is a favourite. */
    @Override
    public boolean isFavorite(String serverId) {
        return mapRequester.containsServerId(serverId);
    }

    @Override
    public boolean hasPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** A long-pressed point opens in the info window. */
    @Override
    public void showDetails(HashMap<String, String> point) {
        showMarkerFromMap(point);
    }

    /** Takes the favourites that were read (on a worker thread); drawFavorites draws them. */
    @Override
    public boolean setFavorites(SparseArray<HashMap<String, String>> data) {
        favorites = data;
        return true;
    }

    @Override
    public boolean drawFavorites() {
        updateMarkers();
        return true;
    }

    @Override
    public boolean refreshMap() {
        refreshMapView();
        return true;
    }

    /** Favourites changed: drawFavorites, which their reload ran just before, built the markers. */
    @Override
    public void refresh() {
    }

    @Override
    public void resume() {
        refreshMapView();
    }

    /** A place was renamed: the results are read again, so the markers show the new name. */
    @Override
    public void onMarkerRenamed() {
        loadSearchResults();
        updateMarkers();
    }

    /** The info window was swiped away: the map buttons come back. */
    @Override
    public void onInfoWindowHidden() {
        controlsView.onMarkerClosed();
    }

    /** The info window was closed: hideInfoWindow or onInfoWindowHidden, just before, brought the buttons back. */
    @Override
    public void onInfoWindowClosed() {
    }

    /** The info window's "unblock" opens the Pro screen on that page. */
    @Override
    public void setMode(int page) {
        applyCalculationResult(page);
    }

    // ---- map file: open, permission, storage, download state ----

    /** Download state of the offline map file, from getState() to applyState(state). */
    public static final int MAP_MISSING = 0;
    public static final int MAP_READY = 1;
    /** Zoom on the intent's point when it names none, and on the city's centre. */
    private static final int POINT_ZOOM = 16;
    private static final int CITY_ZOOM = 13;

    /**
     * Opens the offline .map file as the base map, in the style that MapStyles picks, centred on
     * the intent's point or else on the city's centre. A map view whose map
     * DownloadActivity.releaseMapViews destroyed gives way to a new one in the map container.
     */
    public void openMap(String path) {
        MapFileTileSource tileSource = new MapFileTileSource();
        if (!tileSource.setMapFile(path)) {
            Log.w("BaseActivity", "openMap: no map file " + path);
            return;
        }
        if (map.isDestroyed()) {
            controlsLayout.mapContainer.removeView(mapSurface);
            attachMapView();
        }
        map.setBaseMap(tileSource);
        map.setTheme(MapStyles.currentStyle());

        MapPosition position = new MapPosition();
        if (hasMapPosition()) {
            position.setPosition(latitude, longitude).setZoomLevel(zoom > 0 ? zoom : POINT_ZOOM);
        } else {
            position.setPosition(loadCoordinate("latitude_center"), loadCoordinate("longitude_center"))
                    .setZoomLevel(CITY_ZOOM);
        }
        map.setMapPosition(position);
        controlsView.setDownloadRequired(false);
        controlsView.init();
        refreshMapView();
    }

    /** A coordinate saved from the main JSON as text; 0 when it is missing or no number. */
    private double loadCoordinate(String key) {
        try {
            return Double.parseDouble(preferences.loadStringPreferences(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * True when the map folder on the storage may be written; otherwise asks for the permission,
     * whose answer comes to onRequestPermissionsResult with requestCode, and returns false.
     */
    public boolean checkPermission(int requestCode) {
        if (hasStoragePermission()) {
            return true;
        }
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        return false;
    }

    /** Makes the folder of the offline package on the storage just granted. */
    protected void prepareStorage() {
        File folder = new File(helper.getMobotexFolder());
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log.w("BaseActivity", "prepareStorage: can not create " + folder);
        }
    }

    /** MAP_READY once the map file is unpacked where the screen reads it, else MAP_MISSING. */
    public int getState() {
        return hasStoragePermission() && isOfflineMapExists() ? MAP_READY : MAP_MISSING;
    }

    /** Shows a download state on the map: a ready map file is opened. */
    public void applyState(int state) {
        if (state == MAP_READY) {
            openMap(getOfflineMapPath());
        }
    }

    /** Ends an unpacked download: the screen asks for a download only while the map is missing. */
    public void onUnzipFinished() {
        controlsView.setDownloadRequired(getState() != MAP_READY);
    }

    /** Hook that the screen below overrides; DownloadActivity answers none. */
    abstract SparseArray<HashMap<String, String>> getOptionalParams();

    // ---- search results and markers on the map ----

    /** Language of the guide's texts (category names, markers). */
    protected String lang;
    /** File name of the main database. */
    protected String dbFileName;
    /** The places on the map: a category, one picked place or all hits of a search (keys 0..n-1). */
    protected SparseArray<HashMap<String, String>> results;
    /** The category on the map (map_list map_id), or null. */
    protected String mapId;
    /** Server id of the place picked in the search, or null. */
    protected String fromSearchServerId;
    /** Server id of the user point that stays with the results, or null. */
    protected String fromLongClickServerId;
    /** The sights layer (tourist check box) is on. */
    protected boolean touristMode = false;
    protected boolean loadingSearch = false;
    /** The results are all hits of the last search ("Show all"). */
    protected boolean isGetMarkersFromSearch = false;
    protected boolean isCategorySelected = false;
    protected boolean isOnePointSelected = false;
    /** The "nothing found" text and the suggestion list under the search bar. */
    protected View noResultsView;
    protected View resultsView;
    /** The markers on the map (favourites and results): the item list of the marker layer. */
    protected final List<MarkerItem> markers = new ArrayList<>();
    private ItemizedLayer<MarkerItem> markerLayer;
    /** The results that the markers were built from, or null when they must be built again. */
    private SparseArray<HashMap<String, String>> markedResults;
    /** Counts the marker builds; a build that is not the last one is dropped. */
    private int markerBuild = 0;

    /**
     * Puts the marker layer (a tap opens the info window) and the long-press layer (a user point)
     * on the current map, once for each map: openMap brings a new one.
     */
    private void attachMarkerLayers() {
        if (map == null || (markerLayer != null && markerLayer.map() == map)) {
            return;
        }
        markerLayer = new ItemizedLayer<>(map, markers, null, new ItemizedLayer.OnItemGestureListener<MarkerItem>() {
            @Override
            @SuppressWarnings("unchecked")
            public boolean onItemSingleTapUp(int index, MarkerItem item) {
                showMarkerFromMap((HashMap<String, String>) item.uid);
                return true;
            }
        });
        map.layers().add(markerLayer);
        map.layers().add(new BaseMapLayer(map) {
            @Override
            protected void onLongPress(GeoPoint point) {
                mapRequester.addUserPoint(point.getLatitude(), point.getLongitude());
            }
        });
    }

    /**
     * Builds the markers of the favourites and the results anew. Their icons (MarkerIconHelper
     * reads them from the storage, or the network when there is one) are made off the UI thread.
     */
    protected void updateMarkers() {
        attachMarkerLayers();
        markedResults = results;
        final int build = ++markerBuild;
        final List<HashMap<String, String>> rows = new ArrayList<>();
        for (int i = 0; i < favorites.size(); i++) {
            rows.add(favorites.valueAt(i));
        }
        for (int i = 0; results != null && i < results.size(); i++) {
            rows.add(results.valueAt(i));
        }
        final boolean online = helper.isInternetAvailable();
        final MarkerIconHelper iconHelper = new MarkerIconHelper(this, appId);
        new AsyncTask<Void, Void, List<MarkerItem>>() {
            @Override
            protected List<MarkerItem> doInBackground(Void... voids) {
                List<MarkerItem> items = new ArrayList<>();
                for (HashMap<String, String> row : rows) {
                    MarkerItem item = new MarkerItem(row, row.get("name"), row.get("address"), new GeoPoint(
                            MapHelper.getLatitudeFromHashMap(row), MapHelper.getLongitudeFromHashMap(row)));
                    item.setMarker(new MarkerSymbol(iconHelper.getBitmapIconForAttractions(row, online)));
                    items.add(item);
                }
                return items;
            }

            @Override
            protected void onPostExecute(List<MarkerItem> items) {
                if (build != markerBuild) {
                    return;
                }
                markers.clear();
                markers.addAll(items);
                if (map != null) {
                    map.updateMap(true);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Shows the results on the map, building their markers when the results changed, and redraws. */
    protected void refreshMapView() {
        if (markedResults != results || markerLayer == null || markerLayer.map() != map) {
            updateMarkers();
        } else if (map != null) {
            map.updateMap(true);
        }
    }

    /** Takes every marker off the map (a pending build too); refreshMapView draws them again. */
    protected void removeMarkers() {
        markerBuild++;
        markedResults = null;
        markers.clear();
    }

    /** Takes the markers off the map and redraws it. */
    protected void clearMapMarkers() {
        removeMarkers();
        if (map != null) {
            map.updateMap(true);
        }
    }

    /** Drops the category on the map (the sights layer is one) and its markers. */
    protected void clearTouristMarkers() {
        mapId = null;
        removeMarkers();
    }

    /** Closes the info window that lies over the map. */
    protected void clearOverlays() {
        if (isInfoWindowVisible()) {
            hideInfoWindow();
        }
    }

    /** Draws the markers anew. */
    protected void resetMarkers() {
        removeMarkers();
        refreshMapView();
    }

    /** The map leaves the picked place before a category is loaded. */
    protected void resetMap() {
        clearOverlays();
        fromSearchServerId = null;
        isGetMarkersFromSearch = false;
        isOnePointSelected = false;
    }

    /** Forgets the search: no category, no picked place, no hits on the map. */
    protected void clearSearch() {
        mapId = null;
        fromSearchServerId = null;
        results = null;
        isGetMarkersFromSearch = false;
        isCategorySelected = false;
        isOnePointSelected = false;
    }

    /** Resets what a picked category or place shows: the info window and the info panel. */
    protected void resetSearchUi() {
        clearOverlays();
        controlsView.hideInfoPanel();
        clearSearch();
    }

    protected void setControlsVisible(boolean visible) {
        if (visible) {
            controlsView.refresh();
        } else {
            controlsView.hideControls();
        }
    }

    /** Keeps the zoom of the screen in step with the map's. */
    protected void setZoom(int level) {
        zoom = level;
    }

    /** The rows whose place lies on the visible part of the map. */
    protected SparseArray<HashMap<String, String>> findVisibleResults(SparseArray<HashMap<String, String>> rows,
                                                                      org.oscim.map.Map onMap) {
        SparseArray<HashMap<String, String>> visible = new SparseArray<>();
        if (rows == null || onMap == null) {
            return visible;
        }
        Viewport viewport = onMap.viewport();
        for (int i = 0; i < rows.size(); i++) {
            HashMap<String, String> row = rows.valueAt(i);
            PointF point = viewport.toScreenPoint(new GeoPoint(MapHelper.getLatitudeFromHashMap(row),
                    MapHelper.getLongitudeFromHashMap(row)));
            if (point.x >= 0 && point.x <= viewport.getWidth() && point.y >= 0 && point.y <= viewport.getHeight()) {
                visible.append(visible.size(), row);
            }
        }
        return visible;
    }

    /**
     * Gives the rows in language fromLang the name of the same place (server id) in language
     * toLang, where the markers table has one.
     */
    protected SparseArray<HashMap<String, String>> translateResults(SparseArray<HashMap<String, String>> rows,
                                                                    String toLang, String fromLang) {
        if (toLang.equals(fromLang)) {
            return rows;
        }
        MarkersTable markersTable = new MarkersTable(this, dbFileName);
        if (markersTable.isTableExistsWithoutCreating()) {
            for (int i = 0; i < rows.size(); i++) {
                HashMap<String, String> row = rows.valueAt(i);
                if (!fromLang.equals(row.get("lang"))) {
                    continue;
                }
                SparseArray<HashMap<String, String>> translated = markersTable.select(new String[]{"name"},
                        "server_id=? AND lang=?", new String[]{row.get("server_id"), toLang}, null, null, null, null);
                if (translated.size() > 0) {
                    row.put("name", translated.valueAt(0).get("name"));
                    row.put("lang", toLang);
                }
            }
        }
        markersTable.closeDatabase();
        return rows;
    }

    /** Shows the name of the picked place in the info panel over the map; its back button hides it. */
    protected void openPointInfo(HashMap<String, String> point) {
        setRelationsName(point.get("name"));
        controlsLayout.relationsCard.setVisibility(View.VISIBLE);
    }


    // ---- route bar and location ----

    /** Request code of the location permission that isLocationAvailable asks for. */
    private static final int LOCATION_PERMISSION_REQUEST = 546;

    /**
     * The route bar is the toolbar at the top of the map: it gives way to the directions and
     * navigator panels, which take its place.
     */
    protected boolean isRouteBarShown() {
        return controlsLayout.toolbar.getVisibility() == View.VISIBLE;
    }

    protected void showRouteBar() {
        controlsLayout.toolbar.setVisibility(View.VISIBLE);
    }

    protected void hideRouteBar() {
        controlsLayout.toolbar.setVisibility(View.GONE);
    }

    /** The route info (distance and delete icon) was tapped; the route is deleted next. */
    protected void openRouteInfo() {
        sendFirebaseEvent("openRouteInfo");
    }

    /**
     * True when the location may be read; otherwise asks for the permission and returns false.
     * Once it is granted, the location updates start with the next onResume.
     */
    protected boolean isLocationAvailable() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        return false;
    }

    /** A new location (or none): while the my-position button is on, the map follows it. */
    protected void updateLocation(Location location) {
        if (location != null && controlsLayout.myPositionButton.isSelected()) {
            centerMapOn(location);
        }
    }

    /** The navigator showed the next hint for the last location: the map keeps the user in view. */
    protected void refreshInstructions() {
        if (lastLocation != null) {
            centerMapOn(lastLocation);
        }
    }

    private void centerMapOn(Location location) {
        if (map == null) {
            return;
        }
        MapPosition position = map.getMapPosition();
        position.setPosition(location.getLatitude(), location.getLongitude());
        map.setMapPosition(position);
    }
}
