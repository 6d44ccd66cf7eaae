/*
 * Runs a map screen whose search bar, voice input and tourist-mode checkbox decide which points
 * are loaded and drawn. Typing three or more characters hands the query to SearchHelper. The
 * helper and ToolbarSearch call back through the listener methods, which set the selection fields
 * (mapId, fromSearchServerId, isGetMarkersFromSearch). loadSearchResults reads those fields to
 * choose which tables fill the shared results array, and onStatus, showSearchPoint and
 * reloadMarkers draw that array on the map. Address search sends an HTTP geocoding request and
 * passes the parsed JSON back to SearchHelper. The selection ids and title are saved with the
 * instance state and replayed in onCreate.
 */
package com.beldario.appid903.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid903.R;
import com.beldario.appid903.database.EasySearchHistoryTable;
import com.beldario.appid903.database.EasySearchTable;
import com.beldario.appid903.database.MapList;
import com.beldario.appid903.database.MarkersTable;
import com.beldario.appid903.database.UserTable;
import com.beldario.appid903.callbacks.AnalyticsListener;
import com.beldario.appid903.callbacks.TrackingListener;
import com.beldario.appid903.callbacks.UiListener;
import com.beldario.appid903.helper.BingKeys;
import com.beldario.appid903.helper.FlurryUtil;
import com.beldario.appid903.helper.LogUtils;
import com.beldario.appid903.helper.MyContextWrapper;
import com.beldario.appid903.helper.MyPreferencesManager;
import com.beldario.appid903.helper.Settings;
import com.beldario.appid903.map_module.MapHelper;
import com.beldario.appid903.search.SearchHelper;
import com.beldario.appid903.search.ToolbarSearch;
import com.beldario.appid903.services.ConfigService;
import com.beldario.appid903.services.DownloadPicsService;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.simple.parser.ParseException;
import org.oscim.core.MapPosition;

/**
 * Most state used here (results, mapId, map, controlsView, searchHelper, touristMode and the
 * selection flags) comes from PreferenceKeys, and the listener methods below mutate it.
 */
@SuppressWarnings("unchecked")
public class SearchGlActivity extends PreferenceKeys implements AnalyticsListener, TrackingListener, UiListener {

    private EditText searchView;
    private CheckBox touristCheckBox;
    private final int imeActionSearch = EditorInfo.IME_ACTION_SEARCH;
    /**
     * Updated on every text change, whatever its length; onAsk later shows it as the toolbar
     * title.
     */
    private String lastSearchText = null;
	/**
	 * Holds the latest lower-cased text typed while a search was already running, or the query
	 * given to onGreet; getToken hands it out.
	 */
	private String searchQuery;
	/**
	 * Request code that lets onActivityResult tell the speech recognizer's reply apart from other
	 * results.
	 */
	private final int speechRequestCode = 374;
	/**
	 * Columns read from UserTable for both the search-id and the long-click lookups in
	 * loadSearchResults.
	 */
	private final String[] markerColumns = new String[] {"latitude", "longitude", "name", "icon_url",
			"server_id", "more_info_url", "favorite", "id", "map_id", "map_name",
			"description", "address"};

	/**
	 * preferences is built here because this runs before onCreate; a stored language wraps the
	 * context so resources resolve in it, and an empty preference keeps the system context.
	 */
	@Override
	protected void attachBaseContext(Context base)
	{
		Log.d("SearchGlActivity", "attachBaseContext");

		preferences = new MyPreferencesManager(base);
		String lang = preferences.loadStringPreferences("user_lang_pref");
		MyContextWrapper wrapper;
		Log.d("SearchGlActivity", "Lang: " + lang);
		if (!lang.isEmpty())
		{
			wrapper = MyContextWrapper.wrap(base, lang);
			super.attachBaseContext(wrapper);
		}
		else super.attachBaseContext(base);
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        startService(new Intent(this, ConfigService.class));

		if (getIntent() != null)
		{
			if (getIntent().getBooleanExtra("is_new_from_start", false))
				analytics.logEvent("start_onCreate_end", new Bundle());
			if (getIntent().getBooleanExtra("is_old_from_start", false))
				analytics.logEvent("start_old_onCreate_end", new Bundle());
		}

        // These fill lang and dbFileName before SearchHelper is built below; while searchHelper is
        // unset their null checks skip it, and the constructor takes dbFileName and the language
        // directly.
        initLanguage();
        initDbFileName();

		// getLocation is overridden to read lastLocation at each call, so the helper always sees
		// the newest fix rather than one captured here.
		searchHelper = new SearchHelper(this, dbFileName, controlsLayout.suggestsView, controlsLayout.noSearchResultView, helper.getPersistLang()) {
			@Override
			public Location getLocation() {
				return lastLocation;
			}
		};
		noResultsView = controlsLayout.noSearchResultView;
		resultsView = controlsLayout.suggestsView;

		searchView = (EditText) findViewById(R.id.search_view);
        LinearLayout searchContainer = (LinearLayout) findViewById(R.id.search_container);
        ImageView searchClear = (ImageView) findViewById(R.id.search_clear);
		ImageView searchVoice = (ImageView) findViewById(R.id.search_voice);

		// The voice button shows only when langHelper accepts the device language and the device
		// runs Android 5.0 or later.
		if (langHelper.isLangDefLang(Locale.getDefault().getLanguage())
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            searchVoice.setVisibility(View.VISIBLE);
        }
        else searchVoice.setVisibility(View.GONE);

		searchVoice.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
				try {
					startActivityForResult(intent, speechRequestCode);
					// The field is emptied once the recognizer starts, so onActivityResult writes
					// the spoken text into an empty box.
					searchView.setText("");
				}
				catch (ActivityNotFoundException a) {
					Toast t = Toast.makeText(getApplicationContext(),
							"Opps! Your device doesn't support Speech to Text",
							Toast.LENGTH_SHORT);
					t.show();
				}
			}
		});

		final ProgressBar loader = (ProgressBar) findViewById(R.id.search_loader);

		toolbarSearch = new ToolbarSearch(this, controlsLayout.toolbar, searchContainer, searchView, searchClear, loader, drawerLayout, drawerToggle, controlsLayout.suggestsView, controlsLayout.noSearchResultView, controlsView);

		searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing the box shows the no-query list unless a search is already in progress.
				if (hasFocus && !searchHelper.searching) {
					searchHelper.startSearchNoQuery();
				}
			}
		});

		searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true marks the search key as handled; any other editor action returns
				// false and falls through to the default handling.
				if (actionId == imeActionSearch) {
					Log.d("SearchGlActivity", "IME_ACTION_SEARCH");
					sendEvent("easy search", "search press", "loads");
					searchHelper.savePointsToDb(true);
					return true;
				}
				return false;
			}
		});

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
				lastSearchText = s.toString();
                // Example: typing "caf" starts a search for "caf" when none is running; if one is
                // running, "caf" is parked in searchQuery for getToken. Two or fewer characters
                // show the no-query list instead.
                if (s.toString().length() >= 3) {
					if (!searchHelper.searching) {
						controlsView.hideLoader();
						searchHelper.startSearch(s.toString().toLowerCase());
					} else searchQuery = s.toString().toLowerCase();
                } else {
					if (!searchHelper.searching) {
						searchHelper.startSearchNoQuery();
					}
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

		touristCheckBox = (CheckBox) findViewById(R.id.map_tourist_checkbox);
		touristCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				LogUtils.debug("CheckBox", "onCheckedChanged");
				touristMode = isChecked;
				if (isChecked) {
					// Tourist mode needs the check startHelper.isDbExistAndVersionOlder(9) to
					// pass. Otherwise the box is unchecked, which re-enters this listener with
					// false and runs the clearing branch, and checkPermission(544) is asked.
					if (startHelper.isDbExistAndVersionOlder(9))
						enableTouristMode();
					else {
						touristCheckBox.setChecked(false);
						touristMode = false;
						checkPermission(544);
					}
				} else {
					clearOverlays();
					if (results != null) results.clear();
					clearMapMarkers();
					clearTouristMarkers();
					resetMapState();
				}
			}
		});

		// A saved mapId takes priority and replays the category with its saved title. Otherwise a
		// saved search or long-click server id reloads that single point synchronously.
		if (savedInstanceState != null) {
			mapId = savedInstanceState.getString("mapId");

			if (mapId != null && !mapId.isEmpty()) {
				Log.d("Test", "mapId: " + mapId);
				String mapName = savedInstanceState.getString("mapName");
				onStatus(false, mapName);
			} else {
				fromSearchServerId = savedInstanceState.getString("fromSearchServerId");
				fromLongClickServerId = savedInstanceState.getString("fromLongClickServerId");
				if (fromSearchServerId != null || fromLongClickServerId != null) {
					removeMarkers();
					loadSearchResults();
					refreshMapView();
				}
			}
		}
	}

	// Removes the markers one second later on the UI thread and redraws the map.
	private void resetMapState()
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The one-second wait runs on a worker thread so the UI thread is not blocked;
					// only the marker removal and redraw are posted back to it.
					Thread.sleep(1000);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							removeMarkers();
							if (map != null) map.updateMap(true);
						}
					});
				} catch (Exception e) {
					// If the sleep is interrupted or anything else throws, the error is logged and
					// reported, and the markers are not removed.
					FlurryUtil.onError("SearchGlActivity", "deleteAllMarkersAfterSecond", e);
					Log.e("SearchGlActivity", e.getMessage());
				}
			}
		}).start();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		Log.d("SearchGlActivity", "onNewIntent");
	}

    protected void initLanguage()
    {
        lang = helper.getLang(langHelper);
        if (searchHelper != null) searchHelper.setLanguage(lang);
    }

    protected void initDbFileName()
    {
        Settings settings = new Settings();
        dbFileName = settings.getDbFileName(this, "SearchGlActivity");
        if (searchHelper != null) searchHelper.setDbFileName(dbFileName);
    }

    @Override
    public void disableTouristMode() {
        Log.d("SearchGlActivity", "disableTouristMode");
        // Unchecking fires the checkbox listener's off branch, which clears overlays, results and
        // tourist markers; clearMapMarkers runs whether or not the box was checked.
        if (touristCheckBox.isChecked()) touristCheckBox.setChecked(false);
        clearMapMarkers();
    }

	/**
	 * Takes the first map of type_id 4 from MapList as the tourist map, selects it through onHint
	 * and loads it through onStatus. Because touristMode is set, onStatus ends with showMessage
	 * rather than the category title. If no such map exists, it returns before touching any
	 * markers.
	 */
	private void enableTouristMode()
	{
		Log.d("SearchGlActivity", "enableTouristMode");
		analytics.logEvent("tourist_mode", new Bundle());
		trackEvent("tourist_mode", "on");
		MapList mapList = new MapList(this, dbFileName);
		SparseArray<HashMap<String, String>> data = mapList.select(new String[]{"map_id"}, "type_id=?", new String[]{"4"});
		if (data.size() == 0) return;
		clearTouristMarkers();
		Log.d("SearchGlActivity", "mapId: " + mapId);
		onHint(data.get(0).get("map_id"));
		onStatus(false, "");
	}

	/**
	 * Chooses the source by priority. The easy-search flag comes first. Next, with no search
	 * server id, the markers of mapId in language "zz" or the current language are used. Otherwise
	 * the search server id is looked up in UserTable, then MarkersTable, then search history. The
	 * long-click point is appended in both of the last two cases. onStatus runs it on a worker
	 * thread; the other callers run it on the calling thread.
	 */
	@Override
	public SparseArray<HashMap<String, String>> loadSearchResults()
	{
		loadingSearch = false;
		UserTable userTable = new UserTable(this);

		if (isGetMarkersFromSearch) {
			results = loadEasySearchResults();
			return results;
		}

		MarkersTable markersTable = new MarkersTable(this, dbFileName);

		SparseArray<HashMap<String, String>> ucResults = loadLongClickResults(userTable);
		Log.d("SearchGlActivity", "fromSearchServerId = " + fromSearchServerId);
		// On this path, if mapId is empty or the markers table does not exist, results keeps its
		// earlier value and the long-click row is appended to it.
		if (fromSearchServerId == null || fromSearchServerId.isEmpty()) {
			if (mapId != null && !mapId.isEmpty()) {
				if (markersTable.isTableExistsWithoutCreating()) {
					results = markersTable.select(MarkersTable.MAIN_COLUMNS, "map_id=? AND (lang=? OR lang=?)",
							new String[]{mapId, "zz", lang},
							null, null, "id", null);
				}
			}
			appendResults(ucResults);
			markersTable.closeDatabase();
			userTable.closeDatabase();
			if (results != null) {
				Log.d("SearchGlActivity", "data.size() 1 = " + results.size());
			} else Log.d("SearchGlActivity", "data = null");
			return results;
		}

		// UserTable is queried first, so a point the user saved wins over a marker with the same
		// server id.
		results = userTable.select(markerColumns, "server_id=?",
				new String[]{fromSearchServerId}, null, null, "id", null);
		if (results.size() == 0 && markersTable.isTableExistsWithoutCreating()) {
			results = markersTable.select(MarkersTable.MAIN_COLUMNS, "server_id=?",
					new String[]{fromSearchServerId}, null, null, "id", null);
		}

		if (results.size() == 0) {
			Log.d("SearchGlActivity", "server_id = " + fromSearchServerId);
			EasySearchHistoryTable easySearchHistoryTable = new EasySearchHistoryTable(this);
			// The history table is created if it is missing, so the select below has a table to
			// read even before anything was saved.
			easySearchHistoryTable.createTableIfNotExists();
			results = easySearchHistoryTable.select(easySearchHistoryTable.ALL_COLUMNS, "server_id=?",
					new String[]{fromSearchServerId}, null, null, null, null);
			easySearchHistoryTable.closeDatabase();
		}
		// The long-click row is queried again here, because the earlier ucResults is used only on
		// the mapId path.
		appendResults(loadLongClickResults(userTable));

		Log.d("SearchGlActivity", "data.size() = " + results.size());
		markersTable.closeDatabase();
		userTable.closeDatabase();
		return results;
	}

	/**
	 * Only row 0 of ucResults is added, at key results.size(), so keys stay contiguous for loops
	 * that read get(i) up to size(). Example: results holds keys 0 to 4, and the long-click row
	 * lands at key 5. With no prior results, ucResults itself becomes results.
	 */
	private void appendResults(SparseArray<HashMap<String, String>> ucResults)
	{
		if (ucResults != null && ucResults.size() > 0) {
			if (results != null) results.append(results.size(), ucResults.get(0));
			else results = ucResults;
		}
	}

	/**
	 * Returns null when there is no long-click id, and an empty array when the id matches no user
	 * point.
	 */
	private SparseArray<HashMap<String, String>> loadLongClickResults(UserTable userTable)
	{
		SparseArray<HashMap<String, String>> ucResults = null;
		Log.d("SearchGlActivity", "fromLongClickServerId = " + fromLongClickServerId);
		if (fromLongClickServerId != null && !fromLongClickServerId.isEmpty()) {
			ucResults = userTable.select(markerColumns, "server_id=?",
					new String[]{fromLongClickServerId}, null, null, "id", null);
		}
		return ucResults;
	}

    /**
     * Each saved easy-search row with a map_id expands to all markers of that map. Any other row
     * is kept as a point of its own: its history-only keys are dropped, and the marker columns it
     * lacks are set to "". Example: rows for map 12 and for point A give all of map 12's markers,
     * followed by A. Keys are appended at data.size(), so they stay 0..n-1.
     */
    private SparseArray<HashMap<String, String>> loadEasySearchResults()
	{
		SparseArray<HashMap<String, String>> data = new SparseArray<HashMap<String, String>>();

		EasySearchTable easySearchTable = new EasySearchTable(this);
		SparseArray<HashMap<String, String>> favoritesData = easySearchTable.select(easySearchTable.ALL_COLUMNS);
		easySearchTable.closeDatabase();

		for (int i = 0; i < favoritesData.size(); i++) {
			HashMap<String, String> map = favoritesData.get(i);
			String mapId = map.get("map_id");

			if (mapId != null && !mapId.equals("")) {
				MarkersTable markersTable = new MarkersTable(this, dbFileName);
				SparseArray<HashMap<String, String>> markersData = markersTable.select(MarkersTable.MAIN_COLUMNS, "map_id=?",
						new String[]{mapId}, null, null, "id", null);
				markersTable.closeDatabase();

				for (int j = 0; j < markersData.size(); j++)
					data.append(data.size(), markersData.get(j));
			} else {
				map.remove("_id");
				map.remove("is_history");
				map.put("icon_url", "");
				map.put("more_info_url", "");
				map.put("favorite", "");
				map.put("map_name", "");

				data.append(data.size(), map);
			}
		}
		// The outcome goes to analytics: failure for an empty list and success otherwise.
		if (data.size() == 0) sendEvent("easy search", "finished search failed", "all points on map");
		else sendEvent("easy search", "finished search success", "all points on map");
		return data;
	}

	private void runOfflineSearchIfPremium() {
		// The offline search opens only when checkCalculateAccess grants feature 2; the string is
		// the message shown when it does not. On success the map is cleared and the search bar is
		// opened.
		if (checkCalculateAccess(getString(R.string.buy_premium_to_search_for_points_of_interest_and_addresses_offline), 2)) {
			controlsView.clearMarkers();
			controlsView.clearRoutes();
			controlsView.setOverlayShown(true);
			hideTouristContainer();
			resetMapPosition();
			setControlsVisible(false);
			searchHelper.setAllResultsHidden(false);
			toolbarSearch.setKeepOpen(false);
			toolbarSearch.setSearchOpen(true);
		}
	}

	@Override
	public void setRoutePoint(String latitude, String longitude, String text, boolean isFrom) {
        // Unparseable coordinates fall back to 0, and the point is accepted unless both are 0.
        // Example: "abc" and "30.5" give lat 0 and lon 30.5, which still sets the point, while "0"
        // and "0" are ignored.
        double lat = 0;
        try {
            lat = Double.parseDouble(latitude);
        } catch (NumberFormatException e) {
        }
        double lon = 0;
        try {
            lon = Double.parseDouble(longitude);
        } catch (NumberFormatException e) {
        }
        if (lat != 0 || lon != 0) {
			disableTouristMode();
			clearTouristMarkers();
			closeSearchView();
			if (isFrom) {
                setFromLocation(lat, lon, text);
            }
            else setToLocation(lat, lon, text);
			// Back to the directions panel, which opened the search to pick this point.
			openDirectionFragment(false);
			setSearchVisible(false);
        }
    }

	@Override
	public boolean isConnected()
	{
		return toolbarSearch.isDrawerEnabled();
	}

	@Override
	public void setLevel(int level) {
		toolbarSearch.setProgressVisibility(level);
	}

	@Override
	public void applyPending()
	{
		// Tells the helper its search has ended; closeSearchView calls this before clearing the
		// current query.
		searchHelper.searchFinished();
	}

	@Override
	public void onMessage(boolean isGetMarkersFromSearch, String query)
	{
		Log.d("DefData1", "isGetMarkersFromSearch 2 : " + isGetMarkersFromSearch);
		Log.d("DefData1", "query 5 : " + query);
		// Only a true flag acts. Setting isGetMarkersFromSearch makes the next loadSearchResults
		// read the easy-search table, and the query becomes the toolbar title.
		if (isGetMarkersFromSearch) {
			closeSearchView();
			controlsView.hideOverlays();
			noResultsView.setVisibility(View.GONE);
			resultsView.setVisibility(View.GONE);
			setActionBarTitle(query);
			resetMapPosition();
			isCategorySelected = true;
			this.isGetMarkersFromSearch = true;
			setSearchMode(false);
		}
	}

	@Override
	public void onGreet(String query) {
		searchQuery = query;
	}

	@Override
	public String getToken()
	{
		return searchQuery;
	}

	@Override
	public void closeSearchView()
	{
		Log.d("SearchGlActivity", "closeSearchView");
		controlsView.hideOverlays();
		applyPending();
		searchHelper.clearCurrentQuery();
		findViewById(R.id.open_gl_no_search_result).setVisibility(View.GONE);
		controlsView.hideLoader();
		toolbarSearch.setSearchOpen(false);
	}

	@Override
	public void onHint(String mapId) {
		this.mapId = mapId;
	}

	@Override
	public void onInfo(String fromSearchServerId)
	{
		this.fromSearchServerId = fromSearchServerId;
	}

	/**
	 * The order matters: onMessage must set isGetMarkersFromSearch before reloadMarkers runs
	 * loadSearchResults.
	 */
	@Override
	public void onAsk()
	{
		clearTouristMarkers();
		onMessage(true, lastSearchText);
		reloadMarkers();
	}

	@Override
	public void onStatus(final boolean zoomToFit, final String category)
	{
		Log.d("SearchGlActivity", "refreshMapForCategory");
		// The map is reset and emptied on the UI thread first. loadSearchResults then runs on the
		// thread pool, and onResultsLoaded draws the results back on the UI thread.
		resetMap();
		resetMapPosition();
		removeMarkers();

		AsyncTask myAsyncTask = new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				return loadResults((Void[])params);
			}

			@Override
			protected void onPostExecute(Object result) {
				onResultsLoaded((Void) result);
			}

			protected Void loadResults(Void... params)
			{
				loadSearchResults();
				return null;
			}

			protected void onResultsLoaded(Void result)
			{
				if (zoomToFit) zoomToFitMarkers();
				// In tourist mode, point pictures are fetched only when the internet is available,
				// and the bars are restored through showMessage instead of showing the category
				// title.
				if (touristMode && helper.isInternetAvailable()) startDownloadPics();
				stopLoading();
				if (!touristMode)
				{
					controlsView.hideOverlays();
					noResultsView.setVisibility(View.GONE);
					resultsView.setVisibility(View.GONE);
					setActionBarTitle(category);
					resetMapPosition();
					isCategorySelected = true;
					setSearchMode(false);
				}
				else showMessage("refreshMapForCategory");
				refreshMapView();
			}
		};
		myAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
	}

	/**
	 * Collects the server ids of points that have both a server_id and an icon_url, then hands
	 * them to DownloadPicsService. The service starts even when no point qualifies, as long as
	 * results is not empty.
	 */
	private void startDownloadPics() {
		Log.d("SearchGlActivity", "startDownloadPics");
		if (results != null && results.size() > 0) {
			ArrayList<String> serverIds = new ArrayList<String>();

			for (int i = 0; i < results.size(); i++) {
				HashMap<String, String> point = results.get(i);
				String serverId = point.get("server_id");
				String iconUrl = point.get("icon_url");
				if (serverId != null && !serverId.isEmpty() && iconUrl != null && !iconUrl.isEmpty()) {
					serverIds.add(serverId);
				}
			}

			Intent intent = new Intent(this, DownloadPicsService.class);
			intent.putExtra("server_ids", serverIds);
			startService(intent);
		}
	}

	// Zooms out step by step from level 17 until some results are visible, stopping at level 9.
	private void zoomToFitMarkers()
	{
		if (map == null) return;
		int zoom = 17;
		SparseArray<HashMap<String, String>> visibleResults = null;
		MapPosition mPos = map.getMapPosition();
		mPos.setZoomLevel(17);
		map.setMapPosition(mPos);
		// Each pass checks visibility at the current level and then steps one level down. A hit at
		// level 17 leaves the map at 16; with no hit, the checks run from 17 down to 10 and the
		// map stops at 9.
		while (visibleResults == null || visibleResults.size() == 0)
		{
			visibleResults = findVisibleResults(results, map);
			zoom--;
			mPos = map.getMapPosition();
			mPos.setZoomLevel(zoom);
			setZoom(zoom);
			map.setMapPosition(mPos);

			if (zoom == 9) break;
		}
	}

	@Override
	public void showSearchPoint()
	{
		// Loads results on the calling thread, then centres the map on the first row at zoom 16
		// and opens its info. This is the single-point counterpart of the category flow in
		// onStatus.
		Log.d("OneSearch", "Point1");
		removeMarkers();
		Log.d("OneSearch", "Point2");
		loadSearchResults();
		Log.d("OneSearch", "Point3");
		if (results != null && results.size() > 0) {
			Log.d("OneSearch", "data.size(): " + results.size());
			// Rows are passed through translateResults with the device language and "en" before
			// the first row is read.
			results = translateResults(results, Locale.getDefault().getLanguage(), "en");
			HashMap<String, String> point = results.get(0);
			double lat = MapHelper.getLatitudeFromHashMap(point);
			double lon = MapHelper.getLongitudeFromHashMap(point);
			MapPosition mPos = map.getMapPosition();
			mPos.setPosition(lat, lon);
			mPos.setZoomLevel(16);
			setZoom(16);
			map.setMapPosition(mPos);
			showMarkerFromMap(results.get(0));
			openPointInfo(results.get(0));
			controlsView.hideOverlays();
			noResultsView.setVisibility(View.GONE);
			resultsView.setVisibility(View.GONE);
			setActionBarTitle(point.get("name"));
			resetMapPosition();
			isOnePointSelected = true;
			setSearchMode(false);
		}
		Log.d("OneSearch", "Point4");
		refreshMapView();
	}

	/**
	 * Reloads results on the calling thread, then redraws the markers and the map.
	 */
	public void reloadMarkers() {
		loadSearchResults();
		updateMarkers();
		refreshMapView();
	}

	@Override
    public void onJoin(String searchText)
    {
        Log.d("DirectionsActivity", "searchByAddress");
        MyPreferencesManager manager = new MyPreferencesManager(this);
        String latitudeStr = manager.loadStringPreferences("latitude_center");
        String longitudeStr = manager.loadStringPreferences("longitude_center");
		// When langHelper accepts "ru" as the default and the device speaks Russian or English,
		// the public Yandex geocoder is used, biased to the saved map centre. Every other case
		// goes to the public Bing Locations service; there, the query gets the app name appended,
		// or the stored region name for Russian. Example: a German device sends "Main St" followed
		// by the app name.
		String lang = Locale.getDefault().getLanguage();
		if (langHelper.isLangDefLang("ru") && (lang.equals("ru") || lang.equals("en")))
        {
			Log.d("SearchGlActivity", "Yandex search");
			String addressLang;
			if (lang.equals("ru")) addressLang = "ru_RU";
			else addressLang = "en_US";
			String encodedString;
			try
			{
				encodedString = URLEncoder.encode(searchText, "utf-8");
			}
			catch (UnsupportedEncodingException e)
			{
				return;
			}
			// The ll parameter is longitude first, while the Bing URL's userLocation below is
			// latitude first.
			String url = Settings.url("http://geocode-maps.yandex.ru/1.x/?geocode=" + encodedString + "&format=json&ll="
					+ longitudeStr + "," + latitudeStr + "&spn=5,5&lang=" + addressLang + "&results=2");
			Log.d("SearchGlActivity", "url = " + url);
			startGeocodeRequest(searchText, url, false);
        }
        else
        {
			String query;
			if (!lang.equals("ru"))
				query = searchText + " " + getString(R.string.app_name);
			else
				query = searchText + " " + manager.loadStringPreferences("region_bind_activity_name_" + appId);

			Log.d("SearchGlActivity", "Bing search: " +query);
			String encodedString;
			try
			{
				encodedString = URLEncoder.encode(query, "utf-8");
			}
			catch (UnsupportedEncodingException e)
			{
				return;
			}
            String url = Settings.url("http://dev.virtualearth.net/REST/v1/Locations/?query=" + encodedString + "&key=" + BingKeys.getKey()
					+ "&userLocation=" + latitudeStr + "," + longitudeStr + "&culture=" + Locale.getDefault().getLanguage() + "&maxResults=2");
            startGeocodeRequest(searchText, url, true);
        }
    }

	/**
	 * Fetches and parses the JSON on the thread pool, then passes the result back to SearchHelper
	 * on the UI thread. The JSON goes back as text, or as null after an HTTP error, IO error or
	 * parse failure, and the isBing flag is sent as 1 or 0.
	 */
	private void startGeocodeRequest(final String query, String url, final boolean isBing) {
		new AsyncTask<String, Void, Object>() {
			@Override
			public Object doInBackground(String... params) {
				return fetchJson(params);
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				Log.d("SearchGlActivity", "onPostExecute");
				int isBingSearch = isBing ? 1 : 0;
				Log.d("SearchGlActivity", "obj = " + result);
				if (result != null)
					searchHelper.searchAddressOnline(query, result.toString(), isBingSearch);
				else searchHelper.searchAddressOnline(query, null, isBingSearch);
			}

			public Object fetchJson(String... url) {
				OkHttpClient client = new OkHttpClient();
				Request request = new Request.Builder()
						.url(url[0])
						.build();
				Object obj = null;
				try {
					Response response = client.newCall(request).execute();

					if (!response.isSuccessful()) {
						// An unsuccessful response has its body closed before null is returned.
						response.body().close();
						return null;
					}

					String jsonData = response.body().string();
					org.json.simple.parser.JSONParser jParser = new org.json.simple.parser.JSONParser();
					obj = jParser.parse(jsonData);
				} catch (ParseException e) {
					return obj;
				} catch (IOException e) {
					return obj;
				}
				return obj;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		LogUtils.debug("CheckBox", "onSaveInstanceState");
		controlsView.hideLoader();
		// These are the same keys onCreate reads back; the toolbar title is stored as mapName, or
		// "" when it has no title.
		if (outState != null) {
			outState.putString("fromSearchServerId", fromSearchServerId);
			outState.putString("mapId", mapId);
			CharSequence mapName = controlsLayout.toolbar.getTitle();
			outState.putString("mapName", mapName == null ? "" : mapName.toString());
			outState.putString("fromLongClickServerId", fromLongClickServerId);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Log.d("SearchGlActivity", "onCreateOptionsMenu");
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.action_bar_search, menu);

		// The menu is kept for the icon methods. If a category or point is already selected when
		// the menu is built, search mode is switched off again so the back icon shows.
		this.menu = menu;

		toolbarSearch.setMenu(menu);

		if (isCategorySelected || isOnePointSelected) {
			setSearchMode(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// The cursor is placed after the recognized text.
		if (requestCode == speechRequestCode && resultCode == RESULT_OK && data != null)
		{
			ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			Log.d("SearchGlActivity", "text: " + result);
			// Only the first recognized phrase is used; writing it fires the TextWatcher, which
			// starts a search when the phrase has three or more characters.
			if (result.size() > 0)
			{
				searchView.setText(result.get(0));
				searchView.setSelection(result.get(0).length());
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch (id)
		{
			case android.R.id.home:
				Log.d("SearchGlActivity", "isCategorySelected: " + isCategorySelected);
				Log.d("SearchGlActivity", "isOnePointSelected: " + isOnePointSelected);
				// With nothing selected, home closes an open search bar, or otherwise toggles the
				// drawer. With a category or point selected, it clears that selection and its
				// markers and returns to search mode.
				if (!isCategorySelected && !isOnePointSelected)
				{
					if (findViewById(R.id.search_container).getVisibility() == View.VISIBLE)
					{
						closeSearchView();
						return true;
					}
					if (drawerLayout.isDrawerOpen(Gravity.START)) drawerLayout.closeDrawer(Gravity.START);
					else drawerLayout.openDrawer(Gravity.START);
					return false;
				}

				resetSearchUi();

				setActionBarTitle("");
				showMessage("home");
				clearTouristMarkers();
				if (results != null) results.clear();
				removeMarkers();
				refreshMapView();
				isCategorySelected = false;
				isOnePointSelected = false;
				setSearchMode(true);
				return true;
			case R.id.action_bar_search:
				// Searching needs an offline map and storage permission; without both, the same
				// permission request 544 as tourist mode is made.
				if (isOfflineMapExists() && hasStoragePermission())
					runOfflineSearchIfPremium();
				else {
					checkPermission(544);
				}
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void clearMap()
	{
		controlsView.clearMapObjects();
	}

	/**
	 * Search mode: the drawer icon and the search item. Out of it (a category or place picked) the
	 * home icon is a back arrow that resets the selection.
	 */
	private void setSearchMode(boolean searchMode)
	{
		setSearchVisible(searchMode);
		drawerToggle.setDrawerIndicatorEnabled(searchMode);
		if (searchMode) setMenuIcon();
		else setBackIcon();
	}

	/**
	 * The search bar, the catalogue or the home button left the search: the default bars and
	 * controls come back. The text names the caller.
	 */
	@Override
	public void showMessage(String text)
	{
		Log.d("SearchGlActivity", "restore controls: " + text);
		setControlsVisible(true);
		showTouristContainer(text);
	}

	/** The search bar opened: the catalogue of categories shows under it. */
	@Override
	public void showDialog()
	{
		controlsView.setCatalogVisible(true);
	}

	@Override
	public void setExpanded(boolean expanded)
	{
		if (expanded) toolbarSearch.setSearchOpen(true);
		else closeSearchView();
	}

	@Override
	public void setActive(boolean active)
	{
		controlsView.setMapEnabled(active);
	}

	/** The search bar closed: the catalogue goes with it. */
	@Override
	public void dismiss()
	{
		controlsView.setCatalogVisible(false);
	}

	@Override
	public void refreshView()
	{
		refreshMapView();
	}

	/** A category or place is about to be picked: the one before is forgotten. */
	@Override
	public void onAgree()
	{
		clearSearch();
	}

	/** A row of the result list was picked. */
	@Override
	public void onHide()
	{
		controlsView.hideOverlays();
	}

	/** Saves a search hit without server id as a user point and returns the id it got. */
	@Override
	public String saveAsUserPoint(String serverId, String name, String address, String latitude, String longitude)
	{
		return saveUserPoint(serverId, name, address, latitude, longitude);
	}
}
