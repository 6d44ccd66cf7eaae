/*
 * Keeps a start and an end Direction, persisted in preferences and in the instance-state bundle,
 * and turns them into a route drawn on the map. requestRoute checks both points, then
 * generateRoute starts loading the offline routing graph and polls for up to about seven seconds.
 * After that, onRouteReady clears the old route and calculateRoute swaps any off-map point for the
 * stored map centre before an AsyncTask runs the GraphHopper query. A successful response is
 * stored, drawn as a PathLayer and added to totalDistance; the route bar shows the total, or a
 * navigator fragment opens with turn instructions. The graph is closed after every calculation, so
 * each route loads it again. GPS and network location updates feed lastLocation, the navigator
 * fragment and the text-to-speech announcements.
 */
package com.beldario.appid903.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Path;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.PathWrapper;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;
import com.beldario.appid903.R;
import com.beldario.appid903.billing.PromoEligibility;
import com.beldario.appid903.fragments.GetDirectionsFragment;
import com.beldario.appid903.fragments.NavigatorFragment;
import com.beldario.appid903.callbacks.MapListener;
import com.beldario.appid903.callbacks.NavigationGuidance;
import com.beldario.appid903.helper.DimenUtil;
import com.beldario.appid903.helper.LogUtils;
import com.beldario.appid903.helper.Prefs;
import com.beldario.appid903.helper.V4Helper;
import com.beldario.appid903.map_module.FavoriteListActivity;
import com.beldario.appid903.map_module.GHAsyncTask;
import com.beldario.appid903.map_module.MapHelper;
import com.beldario.appid903.objects.Direction;
import com.beldario.appid903.objects.MyGeoPoint;
import com.beldario.appid903.objects.MyInstructionList;
import com.beldario.appid903.search.SearchHelper;
import com.beldario.appid903.search.ToolbarSearch;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.PathLayer;

/**
 * This abstract activity allows functionality related to getting directions
 */

public abstract class GetDirectionsActivity extends UserPointActivity implements LocationListener, TextToSpeech.OnInitListener, MapListener, NavigationGuidance {

    /**
     * openCatalog dereferences both search objects, so they must be assigned before it runs;
     * nothing in this class assigns them.
     */
    protected ToolbarSearch toolbarSearch;
    protected SearchHelper searchHelper;

    /**
     * Public constant; inside onActivityResult, the parameter of the same name shadows it.
     */
    public final int requestCode = 5444;

    /**
     * TTS module installed on device.
     */
    private TextToSpeech textToSpeech;

    /**
     * The spinner is shown by showRouteLoading and hidden by showRouteLoaded; routeSizeText shows
     * the distance formatted by setRouteDistance.
     */
    private ProgressBar loaderProgress;
    private TextView routeSizeText;

    /**
     * hopperLoading is true while a background graph load runs or is being retried, and
     * isHopperReady requires it to be false. graphHopper is assigned on the loader's worker thread
     * and set back to null by clearHopper after each calculation.
     */
    private boolean hopperLoading;
    private GraphHopper graphHopper;

    /**
     * Holds the end point of the last calculated route, after any off-map substitution;
     * centerMapOnRoute moves the map there and does nothing when either value is 0.
     */
    private double mapCenterLatitude;
    private double mapCenterLongitude;
    /**
     * Obtained in onCreate; startLocationUpdates registers this activity for updates on resume and
     * onPause removes it.
     */
    private LocationManager locationManager;
    /**
     * The delete icon and the info layout form the route bar that showRouteLoaded,
     * showRouteLoading and hideRouteInfo toggle.
     */
    protected ImageView routeDeleteIcon;
    protected LinearLayout routeInfoLayout;
    /**
     * Turn instructions of the last route. They are set only when turn-by-turn is on and the last
     * fix lies on the map, returned by getInstructions, cleared by deleteRoute and carried across
     * recreation in the bundle.
     */
    protected MyInstructionList instructionList;

    final String logTag = "DirectionsActivity";

    public final String editableLabel = "Editable";
    private SparseArray<HashMap<String, String>> stateCache = new SparseArray<>();

    /**
     * Start and end of the route. Each setter mirrors a change into the directions fragment and
     * into preferences under a key suffixed with appId, so loadFromDirection and loadToDirection
     * can restore it.
     */
    private Direction startDirection = null;
    private Direction endDirection = null;

    /**
     * Routing was started
     */
    protected boolean routeActive = false;

    /**
     * Distance in kilometres summed over the responses drawn since the last deleteRoute;
     * drawRouteResult adds to it and deleteRoute resets it to 0.
     */
    private double totalDistance = 0;
    /**
     * Every successful response is appended here; showRouteInfo only redisplays the bar when the
     * list is non-empty.
     */
    private ArrayList<GHResponse> routeResponses = new ArrayList<>();

    /**
     * The path drawn last. drawRoute creates a new layer on each call and adds it to the map,
     * while deleteRoute clears the points of the layer held here.
     */
    private PathLayer routeLayer = null;

    /**
     * setSearchVisible does nothing while this is null.
     */
    protected Menu menu;

    /**
     * Created once in onCreate and reused; openDirectionFragment adds it only when it is not
     * already added.
     */
    private GetDirectionsFragment directionsFragment;

    /**
     * Read from Prefs once in onCreate; requestRoute reads the preference again on each call.
     */
    private boolean turnEnabled = false;

    /**
     * onLocationChanged ignores fixes whose reported accuracy is 40 metres or worse and fixes that
     * report no accuracy; ttsReady is set by onInit.
     */
    private final int locationAccuracyLimit = 40;
    private boolean ttsReady = false;

    /**
     * Finished state of the route bar: info and delete icon visible, spinner hidden.
     */
    protected void showRouteLoaded() {
        routeInfoLayout.setVisibility(View.VISIBLE);
        routeDeleteIcon.setVisibility(View.VISIBLE);
        loaderProgress.setVisibility(View.GONE);
    }

    /**
     * Calculating state: delete icon hidden and spinner shown, with the info layout kept visible;
     * showRouteLoaded reverses the icon and the spinner.
     */
    protected void showRouteLoading() {
        routeDeleteIcon.setVisibility(View.GONE);
        routeInfoLayout.setVisibility(View.VISIBLE);
        loaderProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the start from a picked place. A null or empty name falls back to the coordinates
     * rounded to four decimals, so 52.520008, 13.404954 gives "52.52, 13.405". Clearing the
     * my-position flag makes loadFromDirection restore this fixed point instead of the current
     * location, and the direction is then saved.
     */
    public void setFromLocation(double lat, double lng, String name) {
        startDirection.setLatitude(lat);
        startDirection.setLongitude(lng);
        startDirection.setMyPosition(false);
        if (name == null || name.isEmpty()) {
            name = String.format("%s, %s", roundToFloat(startDirection.getLatitude(), 4), roundToFloat(startDirection.getLongitude(), 4));
        }
        startDirection.setName(name);
        setFromName(name);
        preferences.saveSerializable("from_direction_saved" + appId, startDirection);
    }

    /**
     * Changes the stored name and both fragment labels only for a non-empty name; unlike setToName
     * it has no coordinate fallback, so an empty name leaves the labels as they were.
     */
    private void setFromName(String name) {
        if (name != null && !name.equals("")) {
            startDirection.setName(name);
            directionsFragment.setFromText(name);
            directionsFragment.setFromButtonText(name);
        }
    }

    /**
     * For a null or empty name the labels show the end coordinates rounded to four decimals, but
     * the stored name of endDirection is left unchanged.
     */
    private void setToName(String name) {
        if (name != null && !name.equals("")) {
            endDirection.setName(name);
            directionsFragment.setToText(name);
            directionsFragment.setToButtonText(name);
        } else {
            final String coordinates = String.format("%s, %s", roundToFloat(endDirection.getLatitude(), 4), roundToFloat(endDirection.getLongitude(), 4));
            directionsFragment.setToText(coordinates);
            directionsFragment.setToButtonText(coordinates);
        }
    }

    /**
     * Mirror of setFromLocation for the end point, saved under the to_direction_saved key.
     */
    @Override
    public void setToLocation(double lat, double lng, String name) {
        endDirection.setLatitude(lat);
        endDirection.setLongitude(lng);
        endDirection.setMyPosition(false);
        if (name == null || name.isEmpty()) {
            name = String.format("%s, %s", roundToFloat(endDirection.getLatitude(), 4), roundToFloat(endDirection.getLongitude(), 4));
        }
        endDirection.setName(name);
        setToName(name);
        preferences.saveSerializable("to_direction_saved" + appId, endDirection);
    }

    /**
     * Rounds half up at the given scale, working on the decimal string of the double: 1.00005 with
     * 4 decimals gives 1.0001. The float result drops trailing zeros when formatted with %s, so
     * 1.5 prints as "1.5" and not "1.5000".
     */
    private float roundToFloat(double d, int decimal) {
        BigDecimal bd = new BigDecimal(Double.toString(d));
        bd = bd.setScale(decimal, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    /**
     * Builds the directions screen: views, the speech engine, the location manager and the
     * fragment. When a bundle is present, it then restores the saved directions, the drawn route
     * and the instructions over whatever super.onCreate loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both directions must exist before super.onCreate, because the base class may call back
        // into loadFromDirection or loadToDirection, which touch them.
        startDirection = new Direction();
        endDirection = new Direction();
        super.onCreate(savedInstanceState);

        // Only clicks on the circle button do anything; ToggleDirectionListener ignores any other
        // view id.
        final ToggleDirectionListener listener = new ToggleDirectionListener();
        controlsLayout.routeButton.setOnClickListener(listener);

        // The engine starts asynchronously; onInit on this activity sets ttsReady, and announce
        // drops text until then.
        textToSpeech = new TextToSpeech(this, this);
        turnEnabled = Prefs.isTurnEnabled();
        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

        routeDeleteIcon = (ImageView) findViewById(R.id.map_routing_delete_icon);
        loaderProgress = (ProgressBar) findViewById(R.id.map_routing_loader);
        routeInfoLayout = (LinearLayout) findViewById(R.id.map_routing_info);
        // Tapping the route summary opens the route info and then deletes the route with
        // centerOnUser set. When isPaused is true, that also resets the search, the markers and
        // the overlays.
        routeInfoLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openRouteInfo();
                deleteRoute(true);
            }
        });

        routeSizeText = (TextView) findViewById(R.id.map_routing_size);
        setSupportActionBar(controlsLayout.toolbar);
        setupActionBar();
        configureActionBar();

        // The fragment is created before the restore branch below, because setFromName and
        // setToName write into it.
        directionsFragment = new GetDirectionsFragment();
        promoEligibility = new PromoEligibility();

        // A saved route is redrawn from its stored points without being calculated again and
        // without recentering the map.
        if (savedInstanceState != null) {
            if (savedInstanceState.getSerializable("startDirection") != null) {
                startDirection = (Direction) savedInstanceState.getSerializable("startDirection");
                setFromName(startDirection.getName());
            }

            if (savedInstanceState.getSerializable("endDirection") != null) {
                endDirection = (Direction) savedInstanceState.getSerializable("endDirection");
                setToName(endDirection.getName());
            }

            Log.d("savedInstanceState", "startDirection = " + startDirection);
            Log.d("savedInstanceState", "endDirection = " + endDirection);

            final Serializable routePoints = savedInstanceState.getSerializable("route_points");
            // Only an ArrayList is accepted, which is the form toGeoPointList produces when
            // onSaveInstanceState stores a drawn path.
            if (routePoints != null && routePoints instanceof ArrayList<?>) {
                @SuppressWarnings("unchecked")
                ArrayList<MyGeoPoint> geoPoints = (ArrayList<MyGeoPoint>) routePoints;
                showRouteBar();
                showRouteLoaded();
                totalDistance = savedInstanceState.getDouble("total_distance");
                setRouteDistance(totalDistance);
                Log.d("Test", "drawRoute");
                drawRoute(geoPoints, false);
            }

            final Serializable instructions = savedInstanceState.getSerializable("instructionList");
            // The holder written by onSaveInstanceState is unwrapped to get the instruction list
            // back for getInstructions.
            if (instructions != null && instructions instanceof AtomicReference) {
                instructionList = (MyInstructionList) ((AtomicReference<?>) instructions).get();
            }
        }

        // Runs last, after the directions, the route and the instructions have been restored.
        controlsView.init();
    }

    /**
     * Restores the saved start point. A point saved as my position is refreshed from the current
     * location rather than its stored coordinates; with nothing saved, startDirection keeps the
     * empty Direction made in onCreate.
     */
    @Override
    public void loadFromDirection() {
        Object fromObject = preferences.loadSerializable("from_direction_saved" + appId, Direction.class);
        Log.d("GetDirectionsActivity", "fromObject: " + fromObject);

        if (fromObject != null) {
            startDirection = (Direction) fromObject;
            if (startDirection.isMyPosition()) {
                useMyLocation(true);
            } else {
                setFromName(startDirection.getName());
            }
        } else {
            return;
        }
    }

    /**
     * Guarded so it does nothing while the view has not been looked up yet.
     */
    public void hideRouteInfo() {
        if (routeInfoLayout != null) {
            routeInfoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Redisplays the route bar only when at least one response is held, moving the toolbar back to
     * rest and marking the route active.
     */
    public void showRouteInfo() {
        if (routeResponses != null && routeResponses.size() > 0) {
            resetRouteBarPosition();
            showRouteBar();
            routeActive = true;
            showRouteLoaded();
            sendFirebaseEvent("showRouteInfo");
        }
    }

    /**
     * Takes kilometres. With miles preferred it divides by 1.60934, so 10 km shows as "6.21" with
     * the mile label; both branches format two decimals in the default locale.
     */
    public void setRouteDistance(double distance) {
        if (routeSizeText != null) {
            if (Prefs.isMiles()) {
                routeSizeText.setText(String.format(Locale.getDefault(), "%.2f %s", distance / 1.60934, getString(R.string.mile)));
            } else {
                routeSizeText.setText(String.format(Locale.getDefault(), "%.2f %s", distance, getString(R.string.km_abbr)));
            }
        }
    }

    /**
     * Does nothing when the menu or the search item is absent.
     */
    public void setSearchVisible(boolean show) {
        if (menu != null) {
            final MenuItem item = menu.findItem(R.id.action_bar_search);
            if (item == null) {
                return;
            }
            item.setVisible(show);
        }
    }

    /**
     * Swaps the two Direction objects themselves, my-position flags included, and rewrites both
     * saved entries so a later reload sees the swapped order.
     */
    @Override
    public void swapDirections() {
        Direction fromRememberDirection = startDirection;
        startDirection = endDirection;
        setFromName(startDirection.getName());
        preferences.saveSerializable("from_direction_saved" + appId, startDirection);

        endDirection = fromRememberDirection;
        setToName(endDirection.getName());
        preferences.saveSerializable("to_direction_saved" + appId, endDirection);
    }

    /**
     * Route state is reset at once: active flag, distance, path points and responses. The view
     * changes and the instruction list are handled in the posted block. The full reset of search,
     * markers and overlays happens only when isPaused and centerOnUser are both true, and it
     * clears isPaused.
     */
    @Override
    public void deleteRoute(final boolean centerOnUser) {
        Log.d("GetDirectionsActivity", "deleteRoute");
        sendEvent("map", "vector", "delete route");
        routeActive = false;
        totalDistance = 0;
        if (routeLayer != null) {
            routeLayer.clearPath();
        }
        routeResponses.clear();
        // runOnUiThread runs the block at once when already on the UI thread and otherwise queues
        // it, so instructionList may still be set right after deleteRoute returns on another
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideRouteInfo();
                instructionList = null;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (isPaused && centerOnUser) {
                    configureActionBar();
                    setActionBarTitle("");
                    clearSearch();
                    markers.clear();
                    resetMarkers();
                    clearOverlays();
                    isPaused = false;
                    setSearchVisible(true);
                }
                sendFirebaseEvent("deleteRoute");
                map.updateMap(true);
            }
        });
    }

    /**
     * Without storage permission or an offline map, it asks for permission with code 544 and
     * stops. Otherwise it resets and closes the directions drawer and switches the screen to the
     * point catalog for the start or the end field; search is kept always open only when choosing
     * the start.
     */
    @Override
    public void openCatalog(boolean isFrom) {
        if (!hasStoragePermission() || !isOfflineMapExists()) {
            checkPermission(544);
            return;
        }
        directionsFragment.reset();
        closeDirectionFragment();
        controlsView.hideTracking();
        controlsView.hideInfoPanel();
        controlsView.setMapEnabled(true);
        hideRouteInfo();
        showRouteBar();
        searchHelper.setAllResultsHidden(true);
        toolbarSearch.setSearchOpen(true);
        toolbarSearch.setKeepOpen(true);
        controlsView.showPointCatalog(isFrom);
        showCatalog(true);
        if (isFrom) {
            searchHelper.setAlwaysOpen(true);
        } else {
            searchHelper.setAlwaysOpen(false);
        }
    }

    /**
     * Logs the event, enables map interaction and shows the overlay, passing the animated flag
     * through.
     */
    public void showCatalog(boolean animated) {
        analytics.logEvent("showCatalog", new Bundle());
        controlsView.setMapEnabled(true);
        controlsView.setOverlayShown(animated);
    }

    /**
     * Copies GraphHopper's point list into MyGeoPoint objects; returns null for null or empty
     * input, which drawRoute treats as nothing to draw.
     */
    private ArrayList<MyGeoPoint> toGeoPoints(PointList pointList) {
        if (pointList == null || pointList.getSize() == 0) {
            return null;
        }
        ArrayList<MyGeoPoint> geoPoints = new ArrayList<>();
        for (int index = 0; index < pointList.getSize(); index++) {
            geoPoints.add(new MyGeoPoint(pointList.getLatitude(index), pointList.getLongitude(index)));
        }
        return geoPoints;
    }

    /**
     * Same conversion from the map layer's points, used to save the drawn route in the bundle;
     * returns null for an empty list.
     */
    private ArrayList<MyGeoPoint> toGeoPointList(List<GeoPoint> pointList) {
        if (pointList == null || pointList.size() == 0) {
            return null;
        }
        ArrayList<MyGeoPoint> geoPoints = new ArrayList<>();
        for (int index = 0; index < pointList.size(); index++) {
            geoPoints.add(new MyGeoPoint(pointList.get(index).getLatitude(), pointList.get(index).getLongitude()));
        }
        return geoPoints;
    }

    /**
     * Click handler that onCreate attaches to the route button.
     */
    private class ToggleDirectionListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final int id = v.getId();

            // Acts as a toggle: it hides the drawer when the fragment is already added, and
            // otherwise opens it with history loading on.
            if (id == R.id.open_gl_circle) {
                if (directionsFragment.isAdded()) {
                    directionsFragment.hideDrawer();
                } else {
                    openDirectionFragment(true);
                }
            }
        }
    }

    /**
     * Takes the start from lastLocation and returns quietly when location is unavailable. A fix
     * outside the map is replaced by the stored map centre with a warning, while the my-position
     * flag stays set. The name is always the rounded coordinates, so in that case it shows the
     * substituted centre.
     */
    private void setMyLocationAsFrom() {
        Log.d("GetDirectionsActivity", "setMyLocationToFrom");
        if (!isLocationAvailable()) {
            return;
        }
        if (lastLocation != null) {
            startDirection.setMyPosition(true);
            if (!MapHelper.isPointInMap(lastLocation.getLatitude(), lastLocation.getLongitude())) {
                startDirection.setLatitude(getDefaultLatitude());
                startDirection.setLongitude(getDefaultLongitude());
                Toast.makeText(this, getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
            } else {
                startDirection.setLatitude(lastLocation.getLatitude());
                startDirection.setLongitude(lastLocation.getLongitude());
            }
            String name = String.format("%s, %s", roundToFloat(startDirection.getLatitude(), 4),
                    roundToFloat(startDirection.getLongitude(), 4));
            Log.d("GetDirectionsActivity", "name = " + name);
            startDirection.setName(name);
            preferences.saveSerializable("from_direction_saved" + appId, startDirection);
            directionsFragment.setFromText(name);
            directionsFragment.setFromButtonText(name);
        } else {
            sendEvent("routing", "start point", "my location not found");
            Toast.makeText(this, getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same steps as setMyLocationAsFrom, applied to the end point and saved under the
     * to_direction_saved key.
     */
    private void setMyLocationAsTo() {
        if (!isLocationAvailable()) {
            return;
        }
        if (lastLocation != null) {
            endDirection.setMyPosition(true);
            if (!MapHelper.isPointInMap(lastLocation.getLatitude(), lastLocation.getLongitude())) {
                endDirection.setLatitude(getDefaultLatitude());
                endDirection.setLongitude(getDefaultLongitude());
                Toast.makeText(this, getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
            } else {
                endDirection.setLatitude(lastLocation.getLatitude());
                endDirection.setLongitude(lastLocation.getLongitude());
            }
            String name = String.format("%s, %s", roundToFloat(endDirection.getLatitude(), 4), roundToFloat(endDirection.getLongitude(), 4));
            endDirection.setName(name);
            preferences.saveSerializable("to_direction_saved" + appId, endDirection);
            directionsFragment.setToText(name);
            directionsFragment.setToButtonText(name);
        } else {
            sendEvent("routing", "end point", "my location not found");
            Toast.makeText(this, getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses the map centre latitude that preferences hold as a string under latitude_center.
     */
    public double getDefaultLatitude() {
        String centerLatitudeString = preferences.loadStringPreferences("latitude_center");
        Log.d(logTag, "centerLatitudeString= " + centerLatitudeString);
        // An empty stored value yields 0.0, which requestRoute and centerMapOnRoute treat as "no
        // position".
        if (!centerLatitudeString.equals("")) {
            return Double.valueOf(centerLatitudeString);
        }
        return 0.0;
    }

    /**
     * Same for longitude_center; an empty value also gives 0.0.
     */
    public double getDefaultLongitude() {
        String centerLongitudeString = preferences.loadStringPreferences("longitude_center");
        Log.d(logTag, "centerLongitudeString= " + centerLongitudeString);
        if (!centerLongitudeString.equals("")) {
            return Double.valueOf(centerLongitudeString);
        }
        return 0.0;
    }

    /**
     * Slides the toolbar back to its resting offset over 200 ms, but only if it has been moved.
     */
    public void resetRouteBarPosition() {
        if (controlsLayout.toolbar.getTranslationY() != 0.0F) {
            controlsLayout.toolbar.animate().translationY(0).setDuration(200);
        }
    }

    /**
     * Applies a favourite chosen in FavoriteListActivity to the start or end field and reopens the
     * directions drawer.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("GetDirectionsActivity", "onActivityResult");
        // 464 and 741 are the request codes used by pickFavorite for the start and end favourite
        // pickers.
        if (requestCode == 464 && resultCode == RESULT_OK) {
            // Missing coordinates default to 0.0, which requestRoute rejects as an unset point;
            // the drawer reopens without loading history.
            setFromLocation(data.getDoubleExtra("latitude", 0.0),
                    data.getDoubleExtra("longitude", 0.0), data.getStringExtra("name"));
            openDirectionFragment(false);
        }
        if (requestCode == 741 && resultCode == RESULT_OK) {
            setToLocation(data.getDoubleExtra("latitude", 0.0),
                    data.getDoubleExtra("longitude", 0.0), data.getStringExtra("name"));
            openDirectionFragment(false);
        }
    }

    @Override
    public void useMyLocation(boolean isFrom) {
        if (isFrom) {
            setMyLocationAsFrom();
        } else {
            setMyLocationAsTo();
        }
    }

    /**
     * Pops whichever entry is on top of the back stack; openDirectionFragment and
     * openNavigatorFragment each push one entry.
     */
    @Override
    public void closeDirectionFragment() {
        LogUtils.debug("GetDirectionsActivity", "closeDirectionFragment");
        LogUtils.debug("MainView", "closeDirectionFragment");
        controlsView.setPanelShown(false);
        fragmentManager.popBackStack();
        showRouteBar();
    }

    /**
     * Opens the favourites list; the request code tells onActivityResult which end to fill.
     */
    @Override
    public void pickFavorite(boolean isFrom) {
        if (isFrom) {
            sendEvent("routing", "start point", "favorite");
            startActivityForResult(new Intent(this, FavoriteListActivity.class), 464);
        } else {
            sendEvent("routing", "end point", "favorite");
            startActivityForResult(new Intent(this, FavoriteListActivity.class), 741);
        }
    }

    /**
     * Same back-stack pop as closeDirectionFragment, and it also hides the route info.
     */
    @Override
    public void closeNavigatorFragment() {
        hideRouteInfo();
        LogUtils.debug("MainView", "closeNavigatorFragment");
        controlsView.setPanelShown(false);
        fragmentManager.popBackStack();
        showRouteBar();
    }

    /**
     * Created in onCreate; requestRoute checks it before anything else.
     */
    PromoEligibility promoEligibility;

    /*
     * return false if run, true if not run
     */
    @Override
    public boolean requestRoute() {
        // When the promo is due, no route is requested and true is returned, the same result as
        // for a missing point.
        if (promoEligibility.shouldShowPromo(this, preferences, langHelper)) {
            return true;
        }
        // A latitude or longitude of exactly 0 counts as unset, so each end is checked separately
        // and reported with its own field label.
        if (startDirection.getLatitude() == 0 || startDirection.getLongitude() == 0) {
            controlsView.showMessage("\"" + getString(R.string.routing_from) + "\" - " + getString(R.string.field_is_required));
            return true;
        }
        if (endDirection.getLatitude() == 0 || endDirection.getLongitude() == 0) {
            controlsView.showMessage("\"" + getString(R.string.routing_to) + "\" - " + getString(R.string.field_is_required));
            return true;
        }

        // With turn-by-turn on, closeNavigatorFragment hides the route info and pops the top
        // back-stack entry before the new route starts.
        if (Prefs.isTurnEnabled()) {
            closeNavigatorFragment();
        }

        final Intent data = new Intent();
        data.putExtra("startLat", startDirection.getLatitude());
        data.putExtra("startLng", startDirection.getLongitude());
        data.putExtra("endLat", endDirection.getLatitude());
        data.putExtra("endLng", endDirection.getLongitude());
        data.putExtra("startName", startDirection.getName());
        data.putExtra("endName", endDirection.getName());
        String routingType;
        // The vehicle passed to GraphHopper is "foot" when that preference is set and "car"
        // otherwise.
        if (!Prefs.isRoteTypeFoot()) {
            Log.d(logTag, "car");
            routingType = "car";
            sendEvent("routing", "generate", "car");
        } else {
            Log.d(logTag, "foot");
            routingType = "foot";
            sendEvent("routing", "generate", "foot");
        }
        data.putExtra("routingType", routingType);
        generateRoute(routingType, startDirection.getLatitude(), startDirection.getLongitude(),
                endDirection.getLatitude(), endDirection.getLongitude(), true);

        return false;
    }



    /**
     * Starts the graph load and a thread that checks isHopperReady once a second, up to seven
     * sleeps (about seven seconds). It then calls onRouteReady whether or not the graph is ready.
     * A graph that is still not ready makes runRouteCalculation return null, which ends in the
     * route-not-found toast.
     */
    public void generateRoute(String routingType, final double startLat, final double startLng, final double endLat, final double endLng, final boolean centerOnRoute) {
        analytics.logEvent("route_generate", new Bundle());
        LogUtils.debug("GetDirectionsActivity", "generateRoute for " + routingType);
        final String type = routingType;
        loadGraph(type);
        Thread timerThread = new Thread() {
            int x = 0;

            @Override
            public void run() {
                // An interrupt is caught without counting the sleep, so the loop keeps waiting.
                while (!isHopperReady() && x < 7) {
                    try {
                        Log.d("GetDirectionsActivity", "x= " + x);
                        sleep(1000);
                        x++;
                    } catch (InterruptedException e) {

                    }
                }
                // onRouteReady clears the route layer and changes views, so it runs on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onRouteReady(startLat, startLng, endLat, endLng, type, centerOnRoute);
                    }
                });
            }
        };
        timerThread.start();
    }

    /**
     * Clears the previous route, shows the loading bar and starts the calculation. When called
     * from generateRoute this runs on the UI thread, so the posted block runs right away, before
     * calculateRoute.
     */
    public void onRouteReady(final double startLat, final double startLng, final double endLat, final double endLng, final String type, final boolean centerOnRoute) {
        analytics.logEvent("route_ready", new Bundle());
        deleteRoute(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showRouteLoading();
                showRouteBar();
            }
        });
        calculateRoute(startLat, startLng, endLat, endLng, type, centerOnRoute);
    }

    /**
     * Replaces any point outside the loaded map with the stored map centre and remembers the swap
     * for a warning toast. The end point, after substitution, becomes the centre that
     * centerMapOnRoute uses.
     */
    public void calculateRoute(double startLat, double startLng, double endLat, double endLng, String type, boolean centerOnRoute) {
        boolean isOutsideMap = false;
        if (!mapBinder.isPointOnMap(startLat, startLng)) {
            startLat = getDefaultLatitude();
            startLng = getDefaultLongitude();
            isOutsideMap = true;
        }

        if (!mapBinder.isPointOnMap(endLat, endLng)) {
            endLat = getDefaultLatitude();
            endLng = getDefaultLongitude();
            isOutsideMap = true;
        }

        mapCenterLatitude = endLat;
        mapCenterLongitude= endLng;
        runRouteCalculation(startLat, startLng, endLat, endLng, isOutsideMap, type, centerOnRoute);
    }

    /**
     * Runs the GraphHopper query in an AsyncTask on the thread-pool executor rather than the
     * default serial one; the result is handled on the UI thread in onPostExecute.
     */
    private void runRouteCalculation(final double startLat, final double startLng, final double endLat, final double endLng, final boolean isOutsideMap, final String  type, final boolean centerOnRoute) {
        Log.d("GetDirectionsActivity", "calculating path ..." + startLat + ", " + startLng + "," + endLat + "," + endLng + ", type = " + type);
        sendEvent("map", "vector", "start calc route");
        analytics.logEvent("route_start_calculate", new Bundle());
        new AsyncTask<Void, Void, GHResponse>() {
            // 0 means no exception was caught, 1 an IllegalStateException, and 2 any other runtime
            // exception.
            int errorCode = 0;

            @Override
            protected GHResponse doInBackground(Void... voids) {
                GHResponse response = null;
                // A zero coordinate is treated as "not set", so a point lying exactly on the
                // equator or the prime meridian also yields no route; so does a graph not loaded
                // within the wait.
                if (startLat == 0 || startLng == 0 || !isHopperReady()) {
                    return null;
                }
                try {
                    // Bidirectional A* is requested by name, and the instructions hint is turned
                    // on so the path carries turn instructions for the navigator.
                    GHRequest req = new GHRequest(startLat, startLng, endLat, endLng).setVehicle(type).setAlgorithm("astarbi");
                    req.getHints().put("instructions", "true");
                    response = graphHopper.route(req);
                } catch (IllegalStateException e) {
                    errorCode = 1;
                } catch (NullPointerException e) {
                    errorCode = 2;
                } catch (RuntimeException e) {
                    errorCode = 2;
                }
                return response;
            }

            @Override
            protected void onPostExecute(GHResponse ghResponse) {
                Log.d("GetDirectionsActivity", "onPostExecute");
                if (isOutsideMap) {
                    Toast.makeText(GetDirectionsActivity.this, getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
                }
                // The graph is closed and released after every calculation, whether it succeeded
                // or failed, so the next route loads it again.
                clearHopper();
                // A null response or one with errors shows a toast and deletes the route; only
                // errorCode 1 gets the update-your-map message.
                if (ghResponse != null && !ghResponse.hasErrors()) {
                    onRouteCalculated(ghResponse, centerOnRoute);
                    showRouteBar();
                } else {
                    sendEvent("map", "vector", "end calc route with error");
                    if (errorCode == 1) {
                        Toast.makeText(GetDirectionsActivity.this, getString(R.string.update_your_map), Toast.LENGTH_SHORT).show();
                        deleteRoute(false);
                    } else if (errorCode == 2) {
                        Toast.makeText(GetDirectionsActivity.this, getString(R.string.routing_route_not_found), Toast.LENGTH_SHORT).show();
                        deleteRoute(false);
                    } else {
                        Toast.makeText(GetDirectionsActivity.this, getString(R.string.routing_route_not_found), Toast.LENGTH_SHORT).show();
                        deleteRoute(false);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Records a successful calculation: stores the response, switches the bar to its finished
     * state, refreshes the controls and draws the result.
     */
    private void onRouteCalculated(GHResponse ghResponse, boolean centerOnRoute) {
        LogUtils.debug("GetDirectionsActivity", "calc success");
        sendEvent("activation", "get directions", "load");
        analytics.logEvent("route_end_calculate", new Bundle());
        sendEvent("map", "vector", "end calc route success");
        // Responses accumulate; the list is emptied only in deleteRoute, and showRouteInfo relies on it
        // being non-empty.
        routeResponses.add(routeResponses.size(), ghResponse);
        showRouteLoaded();
        sendFirebaseEvent("showRoute");
        controlsView.refresh();

        // Drawing also adds to totalDistance and may open the navigator fragment.
        drawRouteResult(ghResponse, centerOnRoute);

        stopLoading();
    }

    /**
     * Draws the best path and adds its length to the total. GraphHopper reports metres and the
     * expression divides by 1000, so 12345 m adds 12.345 km. When turn-by-turn is on and the last
     * fix lies on the map, the instructions are kept and the navigator opens with the total;
     * otherwise the route bar shows it. In both cases the screen stays on until deleteRoute clears
     * the flag.
     */
    private void drawRouteResult(GHResponse ghResponse, boolean centerOnRoute) {
        if (!ghResponse.hasErrors()) {
            PathWrapper path = ghResponse.getBest();
            drawRoute(toGeoPoints(path.getPoints()), centerOnRoute);
            // Dividing by 100 and then by 10.0 stays in double arithmetic because getDistance is a
            // double, so no precision is lost to integer division.
            totalDistance = path.getDistance() / 100 / 10.0 + totalDistance;
            if (turnEnabled && lastLocation != null && mapBinder.isPointOnMap(lastLocation.getLatitude(), lastLocation.getLongitude())) {
                instructionList = new MyInstructionList(path.getInstructions(), null);
                openNavigatorFragment(totalDistance);
            } else {
                setRouteDistance(totalDistance);
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            Log.d("DirectionsActivity", "calc error:" + ghResponse.getErrors());
        }
    }

    /**
     * Builds a new path layer with a fixed colour and width 6 from the given points, centres the
     * map first if asked, then adds the layer and redraws. Null input draws nothing.
     */
    private void drawRoute(ArrayList<MyGeoPoint> geoPoints, boolean centerOnRoute) {
        Log.d(logTag, "draw calc");
        if (geoPoints == null) {
            return;
        }
        routeLayer = new PathLayer(map, Color.parseColor("#ff7f50"), 6);
        for (int index = 0; index < geoPoints.size(); index++) {
            final GeoPoint geoPoint = new GeoPoint(geoPoints.get(index).getLatitude(), geoPoints.get(index).getLongitude());
            routeLayer.addPoint(geoPoint);
        }
        if (centerOnRoute) {
            centerMapOnRoute();
        }
        map.layers().add(routeLayer);
        map.updateMap(true);
    }

    /**
     * Reuses the current map position object so only its centre changes; it does nothing without a
     * map or when either stored coordinate is 0.
     */
    private void centerMapOnRoute() {
        if (map != null && mapCenterLatitude != 0 && mapCenterLongitude != 0) {
            MapPosition mapPosition = map.getMapPosition();
            mapPosition.setPosition(mapCenterLatitude, mapCenterLongitude);
            map.setMapPosition(mapPosition);
        }
    }

    /**
     * Closes the directions drawer first, then adds a navigator fragment with the tag that
     * hasNavigatorFragment and onLocationChanged look up. If one is already present, a toast is
     * shown instead.
     */
    public void openNavigatorFragment(final double distance) {
        LogUtils.debug("GetDirectionsActivity", "openNavigatorFragment");
        closeDirectionFragment();
        if (!hasNavigatorFragment()) {
            LogUtils.debug("GetDirectionsActivity", "add NavigatorFragment");
            NavigatorFragment navigatorFragment = NavigatorFragment.newInstance(distance, titleColor, DimenUtil.getStatusBarHeightPx(this));
            if (isRouteBarShown()) {
                hideRouteBar();
            }
            controlsView.setMapEnabled(true);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.map_frame_container, navigatorFragment, "navigator_fragment");
            ft.addToBackStack(null);
            // commitAllowingStateLoss lets the transaction go through even after the activity
            // state has been saved.
            ft.commitAllowingStateLoss();
        } else {
            Toast.makeText(this, "Error to open navigation", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds the drawer only when it is not already added and checkCalculateAccess, given the
     * premium message and 1, returns true. Before adding, it hides the route bar, disposes
     * mapRequester and marks the route active.
     */
    @Override
    public void openDirectionFragment(boolean loadHistory) {
        Log.d("GetDirectionsActivity", "openDirectionFragment 1");
        analytics.logEvent("openDirectionFragment", new Bundle());
        String message = getString(R.string.buy_premium_to_trace_route_offline);
        if (!directionsFragment.isAdded() && checkCalculateAccess(message, 1)) {
            Log.d("GetDirectionsActivity", "openDirectionFragment 2");
            if (isRouteBarShown()) {
                hideRouteBar();
            }
            mapRequester.dispose();
            controlsView.setMapEnabled(true);
            directionsFragment.setLoadHistory(loadHistory);
            routeActive = true;
            directionsFragment.setDrawerBackgroundColor(titleColor);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.map_frame_container, directionsFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean areMapFilesValid() {
        return startHelper.checkIsMapFilesValid();
    }

    /**
     * Looks the fragment up by the tag given to it in openNavigatorFragment.
     */
    private boolean hasNavigatorFragment() {
        return getSupportFragmentManager().findFragmentByTag("navigator_fragment") != null;
    }

    /**
     * Loads the routing graph on a background task from the folder named after the offline map,
     * adding the -gh suffix when absent. Contraction hierarchies are turned off when
     * V4Helper.isMapMustV4 holds for this appId.
     */
    private void loadGraph(final String type) {
        new GHAsyncTask<Void, Void, Path>() {
            @Override
            protected Path saveDoInBackground(Void... voids) throws Exception {
                hopperRetryCount++;
                // The flag is set here on the worker thread and cleared in onPostExecute unless a
                // retry starts; while it is true isHopperReady reports false even though
                // graphHopper is already assigned.
                hopperLoading = true;
                GraphHopper hopper = new GraphHopper();
                graphHopper = hopper.forMobile();
                if (V4Helper.isMapMustV4(appId)) {
                    graphHopper.setCHEnabled(false);
                }
                // The graph directory sits inside the maps folder; a map named "x" loads from
                // "<folder>/x-gh".
                File mapsFolder = new File(helper.getMobotexFolder());
                File graphFolder = new File(mapsFolder, getOfflineMapName());
                String path = graphFolder.getAbsolutePath();
                if (!path.endsWith("-gh")) {
                    path += "-gh";
                }
                Log.d("GetDirectionsActivity", "Path: " + path);
                graphHopper.load(path);
                return null;
            }

            @Override
            protected void onPostExecute(Path path) {
                if (hasError()) {
                    Log.d("DirectionsActivity", "An error happend while creating graph: "
                            + getErrorMessage());
                    // Each attempt raises hopperRetryCount before loading. Attempts one and two
                    // schedule another on failure, while a third failure resets the count and
                    // clears the loading flag without retrying.
                    if (hopperRetryCount < 3) {
                        loadGraph(type);
                        return;
                    } else {
                        hopperRetryCount = 0;
                    }
                } else {
                    Log.d("DirectionsActivity", "Finished loading graph.");
                    hopperRetryCount = 0;
                }
                hopperLoading = false;
            }
        }.execute();
    }

    /**
     * Counts attempts of the current graph load; it is reset on success and after the third
     * failure.
     */
    int hopperRetryCount = 0;

    /**
     * Ready means a graph object exists and no load is in progress; the log line is written on
     * every false result, including during a normal load.
     */
    private boolean isHopperReady() {
        if (graphHopper != null && !hopperLoading) {
            return true;
        } else {
            Log.d("DirectionsActivity", "Prepare finished but hopper not ready. This happens when there was an error while loading the files");
            return false;
        }
    }

    /**
     * Closes the graph, drops the reference and then hints the collector to reclaim its memory.
     */
    private void clearHopper() {
        Log.d("DirectionsActivity", "Clear hopper");
        if (graphHopper != null) {
            graphHopper.close();
        }
        graphHopper = null;
        System.gc();
    }

    /**
     * Needs fine or coarse location permission and returns quietly without either. It seeds
     * lastLocation from the last known GPS fix, then the network fix, passing each one to
     * updateLocation.
     */
    private void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            LogUtils.debug("Test", "Return");
            return;
        }
        LogUtils.debug("Test", "lastLocation: " + lastLocation);
        if (lastLocation == null) {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            LogUtils.debug("Test", "Last location from GPS: " + lastLocation);
            updateLocation(lastLocation);
        }
        if (lastLocation == null) {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            LogUtils.debug("Test", "Last location from Network: " + lastLocation);
            updateLocation(lastLocation);
        }
        // Removing first keeps a second onResume from registering this listener twice; updates are
        // then requested every 1000 ms or 5 m from each enabled GPS or network provider.
        locationManager.removeUpdates(this);
        List<String> enableLocationProviders = locationManager.getProviders(true);
        for (String enableLocationProvider : enableLocationProviders) {
            if (LocationManager.GPS_PROVIDER.equals(enableLocationProvider) || LocationManager.NETWORK_PROVIDER.equals(enableLocationProvider)) {
                LogUtils.debug("Test", "requestLocationUpdates: " + enableLocationProvider);
                locationManager.requestLocationUpdates(enableLocationProvider, 1000, 5, this);
            }
        }
    }

    /**
     * Restores the saved end point the same way loadFromDirection restores the start; a point
     * saved as my position is refreshed from the current location.
     */
    @Override
    public void loadToDirection() {
        Object toObject = preferences.loadSerializable("to_direction_saved" + appId, Direction.class);
        Log.d("GetDirectionsActivity", "toObject: " + toObject);
        if (toObject != null) {
            endDirection = (Direction) toObject;
            if (endDirection.isMyPosition()) {
                useMyLocation(false);
            } else {
                setToName(endDirection.getName());
            }
        } else {
            return;
        }
    }

    /**
     * Accepts only fixes with reported accuracy below 40 m, so 35 passes while 40 and a fix
     * without accuracy are dropped. When turn-by-turn is on, a non-empty route is drawn and the
     * navigator is showing, the fix goes to the navigator and the instructions are refreshed.
     */
    @Override
    public void onLocationChanged(final Location location) {
        LogUtils.debug("GetDirectionsActivity", "onLocationChanged: " + location.getAccuracy());
        if (location.hasAccuracy() && location.getAccuracy() < locationAccuracyLimit) {
            updateLocation(location);
            lastLocation = location;
            LogUtils.debug("GetDirectionsActivity", "onLocationChanged isNavigatorAdded: " + hasNavigatorFragment());
            LogUtils.debug("GetDirectionsActivity", "onLocationChanged pathLayer: " + routeLayer);
            if (turnEnabled && routeLayer != null && routeLayer.getPoints().size() > 0 && hasNavigatorFragment()) {
                LogUtils.debug("GetDirectionsActivity", "onLocationChanged showInstructions");
                NavigatorFragment f = (NavigatorFragment) getSupportFragmentManager().findFragmentByTag("navigator_fragment");
                f.onLocationUpdate(location);
                refreshInstructions();
            }
        }
    }

    /**
     * Only a successful start marks the engine ready; any other status leaves announce silent.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            ttsReady = true;
        }
    }

    /**
     * QUEUE_FLUSH replaces anything still waiting to be spoken. The four-argument speak is used
     * from Lollipop on, and the older form below that.
     */
    @Override
    public void announce(String text) {
        if (!ttsReady) {
            Log.e("GetDirectionsActivity", "TTS isn't init!");
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        } else {
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        }
    }

    @Override
    public InstructionList getInstructions() {
        return instructionList;
    }

    @Override
    public Location getLocation() {
        return lastLocation;
    }

    /**
     * Returns true when the location lies within 100 metres of any vertex of the drawn path; only
     * vertices are compared, not the segments between them.
     */
    @Override
    public boolean isOnRoute(Location location) {
        if (routeLayer == null || routeLayer.getPoints() == null) {
            return false;
        }
        for (GeoPoint geoPoint : routeLayer.getPoints()) {
            Location pointLocation = new Location("");
            pointLocation.setLatitude(geoPoint.getLatitude());
            pointLocation.setLongitude(geoPoint.getLongitude());

            if (pointLocation.distanceTo(location) < 100) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Sets the menu icon as the home indicator and does nothing when no action bar is set.
     */
    @Override
    public void configureActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            // make sure we have an action bar
            return;
        }
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
    }

    @Override
    public void onDrawerCollapsed() {

    }

    /**
     * Stops location updates while the activity is paused; onResume registers them again.
     */
    @Override
    public void onPause() {
        super.onPause();
        locationManager.removeUpdates(this);
    }

    /**
     * Restarts location updates and keeps the screen on again if the navigator is still showing.
     */
    @Override
    public void onResume() {
        super.onResume();
        startLocationUpdates();
        if (hasNavigatorFragment()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Releases the text-to-speech engine created in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        textToSpeech.shutdown();
    }


    /**
     * Closes the directions drawer before saving and notes that it was open under
     * is_direction_added. Both directions are always saved, while the route points and distance
     * are saved only when a path is drawn; onCreate reads back the directions, the points, the
     * distance and the instructions.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (directionsFragment.isAdded()) {
            savedInstanceState.putBoolean("is_direction_added", true);
            closeDirectionFragment();
        }
        savedInstanceState.putSerializable("endDirection", endDirection);
        savedInstanceState.putSerializable("startDirection", startDirection);
        if (routeLayer != null && routeLayer.getPoints().size() > 0) {
            savedInstanceState.putSerializable("route_points", toGeoPointList(routeLayer.getPoints()));
            savedInstanceState.putDouble("total_distance", totalDistance);
        }
        if (instructionList != null) {
            // A parcel takes any List item by item, and Instructions are no parcel values: the
            // holder makes the list go whole, as one Serializable.
            savedInstanceState.putSerializable("instructionList", new AtomicReference<>(instructionList));
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Handles the click on back button.
     */
    @Override
    public void onBackPressed() {
        // Back closes the directions drawer first. Otherwise, with a navigator showing, it deletes
        // the route and closes the navigator; failing both, it uses the default behaviour.
        if (directionsFragment != null && directionsFragment.isAdded()) {
            closeDirectionFragment();
        } else if (hasNavigatorFragment()) {
            deleteRoute(false);
            closeNavigatorFragment();
        } else {
            super.onBackPressed();
        }
    }
}
