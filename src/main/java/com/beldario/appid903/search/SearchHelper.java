/*
 * Runs a staged place search over local SQLite tables, or over an online geocoder response handed
 * to searchAddressOnline, then shows the hits in a ListView and opens the one the user taps. Each
 * stage queries in the background, appends PointItem entries to the shared points list on the UI
 * thread and then starts the next stage: categories, addresses, names, typed coordinates, then
 * hotels. The collected points are written to the easy-search table, and the list is filled by
 * reading that table back, so list rows follow insert order. The hosting Context must implement
 * both TrackingListener and EventTracker, which receive progress, selection and analytics calls,
 * while subclasses supply only the current location.
 */
package com.beldario.appid903.search;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid903.R;
import com.beldario.appid903.adapters.SearchResultAdapter;
import com.beldario.appid903.database.AddressTable;
import com.beldario.appid903.database.AddressVirtualTable;
import com.beldario.appid903.database.DbManager;
import com.beldario.appid903.database.EasySearchHistoryTable;
import com.beldario.appid903.database.EasySearchTable;
import com.beldario.appid903.database.HotelsTable;
import com.beldario.appid903.database.MapList;
import com.beldario.appid903.database.MarkersTable;
import com.beldario.appid903.database.MarkersVirtualTable;
import com.beldario.appid903.database.VersionTable;
import com.beldario.appid903.callbacks.EventTracker;
import com.beldario.appid903.callbacks.TrackingListener;
import com.beldario.appid903.map_module.search.AddressItem;
import com.beldario.appid903.map_module.search.PointItem;
import com.beldario.appid903.network.address_search.BingResultParser;
import com.beldario.appid903.network.address_search.YandexResultParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

/**
 * Subclasses provide only getLocation; the list wiring, every search stage and the selection
 * handling live here. One instance keeps a single search's state in its fields (points, results,
 * currentQuery, searching), and every stage of a running search reads and writes those same
 * fields.
 */
public abstract class SearchHelper {

    private final String logTag = "SearchHelper";

    /**
     * Row limit passed as the SQL LIMIT string to the category, hotel and non-full-text address
     * queries, so each of those queries returns at most two rows.
     */
    final String smallLimit = "2";
    /**
     * Limit for the full-text name and address queries and for the plain name query, up to 250
     * rows each.
     */
    final String largeLimit = "250";
    /**
     * Queries shorter than this stay on the offline address search even when a network is present;
     * for example, a six-character query never reaches searchListener.onJoin.
     */
    final int minQueryLength = 7;

    /**
     * Suffix of the map_name_ column read by the category stage, e.g. "en" selects map_name_en.
     * The hotel and name stages choose their language from the device locale instead.
     */
    private String language = "en";
    /**
     * Set true when startSearch or startSearchNoQuery begins and false in searchFinished.
     * searchFinished may set it true again straight away when the follow-up startSearch receives a
     * token.
     */
    public boolean searching = false;
    /**
     * Database file passed to every map data table (map list, hotels, markers, address, version);
     * the easy-search and history tables are opened without it.
     */
    private String dbFileName;
    private Context context;
    /**
     * Last non-null query. showResults uses it only to decide whether an empty result shows the
     * empty view (non-null) or hides it (null).
     */
    private String currentQuery = null;

    /**
     * Rows of the easy-search table as last read by showResults, ordered by _id. The click handler
     * indexes it by list position, so it has to match the adapter currently set on the list.
     */
    private SparseArray<HashMap<String, String>> results = new SparseArray<>();

    /**
     * When true, the show-all header button is hidden, the category stage is skipped, and a tapped
     * point becomes a route point instead of being opened.
     */
    private boolean allResultsHidden = false;
    /**
     * Forwarded unchanged to setRoutePoint; it has no other effect here.
     */
    private boolean alwaysOpen = false;
    /**
     * Collects the hits of all stages of the running search in stage order. It is cleared by
     * startSearch and startSearchNoQuery and only changed on the UI thread, because each stage
     * appends in onPostExecute.
     */
    private ArrayList<PointItem> points = new ArrayList<>();

    /**
     * Header button. A tap saves the points gathered so far and then calls onAsk, not
     * searchFinished.
     */
    private Button showAllButton;

    /**
     * The Context cast to TrackingListener. It receives progress, result and selection calls, and
     * it supplies getToken, isConnected and saveAsUserPoint.
     */
    private TrackingListener searchListener;
    /**
     * The same Context cast to EventTracker, used only for the sendFirebaseEvent calls that mark
     * each stage.
     */
    private EventTracker eventListener;

    private ListView listView;
    private TextView emptyView;

    /**
     * Both casts fail fast with a ClassCastException that names the context, so a host lacking
     * either interface cannot build a helper. The header is added once here, which shifts every
     * list position seen by the click listener one above the matching index in results.
     */
    public SearchHelper(Context context, String dbFile, ListView listView, TextView emptyView, String language) {
        Log.d(logTag, "mainDbFileName = " + dbFile);

        this.context = context;

        try {
            searchListener = (TrackingListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnSearch");
        }

        try {
            eventListener = (EventTracker) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnEventSend");
        }

        this.language = language;
        this.dbFileName = dbFile;
        this.listView = listView;
        this.emptyView = emptyView;

        // setAllResultsHidden hides only the button, so this white frame stays as header row 0,
        // and the position offset in the click handler holds in either state.
        FrameLayout headerFrame = new FrameLayout(context);
        headerFrame.setBackgroundColor(Color.WHITE);

        showAllButton = new Button(context);
        showAllButton.setText(context.getString(R.string.show_all));
        showAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The show-all tap saves whatever points holds at that moment, which can be a
                // partial set while a search is still running. The save then ends in onAsk, so
                // this path does not refill the list through showResults.
                savePointsToDb(true);
            }
        });
        headerFrame.addView(showAllButton);

        // The header is added before any adapter is set. On older platform levels ListView accepts
        // header views only before setAdapter, and adapters are set later in showResults.
        listView.addHeaderView(headerFrame);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                Log.d(logTag, "i= " + i);
                Log.d(logTag, "allResultsBtn.getVisibility()= " + showAllButton.getVisibility());
                // position 0 is taken by the header view
                int listPosition = i - 1;

                // The bounds check drops taps on the header (listPosition -1) and on any position
                // beyond the rows held in results. For example, with three rows, a tap at position
                // 4 gives index 3 and is ignored.
                if (listPosition >= 0 && listPosition < results.size()) {
                    // SparseArray.get looks up by key, so this treats keys as 0-based row indexes,
                    // the same way the select results are walked everywhere in this class.
                    HashMap<String, String> item = results.get(listPosition);
                    Log.d(logTag, "item: " + item);
                    Log.d(logTag, "searchArray.size(): " + results.size());

                    // All values arrive as strings, coordinates included. A missing map_id or
                    // server_id was stored as an empty string by savePoints, which is why
                    // onItemSelected tests against "".
                    String mapId = item.get("map_id");
                    String name = item.get("name");
                    String address = item.get("address");
                    String latitude = item.get("latitude");
                    String longitude = item.get("longitude");
                    String serverId = item.get("server_id");

                    // onHide is sent before the selection is handled and the list is hidden after
                    // it, so the list goes away whether the tap opens a category, a point or a
                    // route point.
                    searchListener.onHide();
                    onItemSelected(serverId, name, address, latitude, longitude, mapId);
                    listView.setVisibility(View.GONE);
                }
            }
        });
    }

    public void setAlwaysOpen(boolean alwaysOpen) {
        this.alwaysOpen = alwaysOpen;
    }

    public void setAllResultsHidden(boolean hide) {
        allResultsHidden = hide;
        if (allResultsHidden) {
            showAllButton.setVisibility(View.GONE);
        } else {
            showAllButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each stage reads this field when it opens its table, so later table opens use the new file.
     */
    public void setDbFileName(String newDbFileName) {
        dbFileName = newDbFileName;
    }

    /**
     * Takes effect on the next category query, whose column name is map_name_ followed by this
     * value.
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * With no current query, an empty result hides the empty view instead of showing it.
     */
    public void clearCurrentQuery() {
        Log.d("DefData1", "clearCurrentQuery");
        currentQuery = null;
    }

    /**
     * Entry point of the chain. It clears points and starts searchByCategories, whose completion
     * leads stage by stage towards savePointsToDb(false) and searchFinished. A null query changes
     * nothing and returns, which is how the loop driven by searchFinished comes to rest.
     */
    public void startSearch(String query) {
        Log.d("DefData1", "startSearch: " + query);
        if (query != null)
            currentQuery = query;

        if (query == null) {
            return;
        } else if (query.length() == 5) {
            searchListener.sendEvent("easy search", "start search", query);
        }

        // searching and the setLevel(View.VISIBLE) call are set before any stage runs, and
        // searchFinished reverts both.
        searching = true;
        searchListener.setLevel(View.VISIBLE);

        Log.d("DefData1", "startSearch");
        searchListener.onMessage(false, query);
        // Points from an earlier search are dropped here, before any stage of the new search adds
        // to the list.
        points.clear();
        searchByCategories(query);
    }

    /**
     * Skips every stage. With points empty and currentQuery null, searchFinished leaves the list
     * hidden and the empty view hidden, then picks up any pending token.
     */
    public void startSearchNoQuery() {
        Log.d("DefData1", "startSearchNoQuery");
        searching = true;
        points.clear();
        currentQuery = null;
        searchFinished();
    }

    /**
     * Runs on the UI thread at the end of a save started with openAfterSave false, or directly
     * from startSearchNoQuery. It first resets the list to hidden with no adapter, and then
     * showResults decides what to show.
     */
    public void searchFinished() {
        Log.d("DefData1", "searchFinished");
        searchListener.setLevel(View.GONE);
        // Removing the adapter first means a list that showResults leaves hidden holds no stale
        // rows.
        listView.setAdapter(null);
        listView.setVisibility(View.GONE);
        searching = false;
        // Results are read back from the easy-search table rather than from points. That table was
        // filled by the save step that led here, so its rows line up with the list positions used
        // in the item click handler. They are shown before the chain starts again, because
        // startSearch empties points.
        showResults();
        // This starts the chain again with whatever getToken() returns, the text typed while the
        // finished query ran. A null token makes startSearch return at once.
        startSearch(searchListener.getToken());
        // onGreet(null) is sent after the startSearch call returns, whether or not that call found
        // a token.
        searchListener.onGreet(null);
    }

    /**
     * Replaces the easy-search rows with the current points in a background transaction. It then
     * hands over either to onAsk (show-all button, openAfterSave true) or to searchFinished (end
     * of the search chain, openAfterSave false).
     */
    public void savePointsToDb(final boolean openAfterSave) {
        Log.d(logTag, "savePointsToDb");
        Log.d("DefData1", "query 3 :" + this.currentQuery);
        eventListener.sendFirebaseEvent("save_points_in_db");

        // The table is emptied on the calling thread before the task is queued. If the table does
        // not exist yet, nothing is deleted, and savePoints creates it.
        clearEasySearchTable();
        // The points are copied here, on the UI thread, because the search steps go on appending
        // to points while the insert runs in the background.
        final ArrayList<PointItem> savedPoints = new ArrayList<>(points);

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                savePoints(voids);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                finishSave(aVoid);
            }

            // Runs on a pool thread. All inserts share one transaction. If an insert throws, the
            // finally block ends the transaction without setTransactionSuccessful having been
            // called.
            protected Void savePoints(Void... voids) {

                EasySearchTable easySearchTable = new EasySearchTable(context);
                easySearchTable.createTableIfNotExists();
                try {
                    easySearchTable.beginTransaction();
                    ContentValues cv;
                    for (PointItem pointItem : savedPoints) {
                        cv = new ContentValues();

                        // Null text values are stored as empty strings so that every row carries
                        // all columns. The click handler later tests map_id and server_id against
                        // "".
                        if (pointItem.getName() != null) {
                            cv.put("name", pointItem.getName());
                        } else {
                            cv.put("name", "");
                        }

                        if (pointItem.getAddress() != null) {
                            cv.put("address", pointItem.getAddress());
                        } else {
                            cv.put("address", "");
                        }

                        // Address hits (offline or online) without a server id get a random int,
                        // which may be negative. Other points without one store "" and, when
                        // tapped without a map id, receive an id from saveAsUserPoint.
                        if (pointItem.getServerId() != null) {
                            cv.put("server_id", pointItem.getServerId());
                        } else if (pointItem.getType().equals("address offline") || pointItem.getType().equals("address online")) {
                            cv.put("server_id", new Random().nextInt());
                        } else {
                            cv.put("server_id", "");
                        }

                        if (pointItem.getLatitude() != 0) {
                            cv.put("latitude", pointItem.getLatitude());
                        } else {
                            cv.put("latitude", 0);
                        }

                        if (pointItem.getLongitude() != 0) {
                            cv.put("longitude", pointItem.getLongitude());
                        } else {
                            cv.put("longitude", 0);
                        }
                        if (pointItem.getMapId() != null) {
                            cv.put("map_id", pointItem.getMapId());
                        } else {
                            cv.put("map_id", "");
                        }

                        if (pointItem.getServerId() == null) {
                            Log.d(logTag, "Server Id is NULL: " + pointItem.getType());
                        }
                        // is_history is copied as the PointItem holds it; no code in this class
                        // sets it.
                        cv.put("is_history", pointItem.getHistory());
                        easySearchTable.insert(cv);
                        cv.clear();
                    }
                    easySearchTable.setTransactionSuccessful();
                } finally {
                    // inTransaction guards the call so that the finally block only ends a
                    // transaction that is still open.
                    if (easySearchTable.inTransaction()) {
                        easySearchTable.endTransaction();
                    }
                }
                easySearchTable.closeDatabase();
                return null;
            }

            // Runs on the UI thread after the insert has finished, so searchFinished (through
            // showResults) and the host's onAsk both see the complete set of rows.
            protected void finishSave(Void aVoid) {
                eventListener.sendFirebaseEvent("save_points_in_db_finished");

                Log.d("DefData1", "query 4 :" + currentQuery);

                if (openAfterSave) {
                    searchListener.onAsk();
                } else {
                    searchFinished();
                }
            }
        };

        // The thread pool executor lets this insert run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Calls delete only when the table already exists. The connection is closed on both paths.
     */
    protected void clearEasySearchTable() {
        EasySearchTable easySearchTable = new EasySearchTable(context);
        if (easySearchTable.isTableExists()) {
            easySearchTable.delete();
        }

        easySearchTable.closeDatabase();
    }

    /**
     * Tries to read the query as a latitude/longitude pair and, if that works, adds one point
     * named after the parsed values. It runs synchronously on the UI thread and continues with
     * searchByHotels whether or not it parsed. Example: "55,75, 37,61" becomes "55,75 37,61",
     * which gives latitude 55.75 and longitude 37.61 and a point named "55.75, 37.61".
     */
    private void searchByCoordinates(String query) {
        Log.d(logTag, "searchByCoordinates");
        eventListener.sendFirebaseEvent("search_by_coordinates");
        // Replacing ", " with a space first makes a comma plus space separate the two numbers. A
        // bare comma is left in place and serves as a decimal mark for the per-character
        // replacement below.
        char[] chars = query.replaceAll(", ", " ").toCharArray();
        String latitudeText = "";
        String longitudeText = "";
        boolean space = false;

        for (char aChar : chars) {
            // Every character from the first space onwards belongs to the longitude. A third word,
            // as in "55.7 37.6 x", therefore makes the longitude text unparseable, and no point is
            // added.
            if (aChar == ' ') {
                space = true;
            }

            if (!space) {
                latitudeText = latitudeText + aChar;
                latitudeText = latitudeText.replaceAll(",", ".");
            } else {
                // longitudeText keeps the leading space. Double.parseDouble trims whitespace, so this
                // does not break parsing.
                longitudeText = longitudeText + aChar;
                longitudeText = longitudeText.replaceAll(",", ".");
            }
        }

        double latitude;

        try {
            latitude = Double.parseDouble(latitudeText);
        } catch (NumberFormatException e) {
            Log.d(logTag, "NumberFormatException 1: " + latitudeText);
            latitude = -1;
        }

        double longitude;
        try {
            longitude = Double.parseDouble(longitudeText);
        } catch (NumberFormatException e) {
            Log.d(logTag, "NumberFormatException 2: " + longitudeText);
            longitude = -1;
        }

        // Both parts must parse. A query without a space, such as "Hotel", leaves longitudeText
        // empty, so only the hotel stage follows.
        if (latitude != -1 && longitude != -1) {
            PointItem pointItem = new PointItem();
            pointItem.setLatitude(latitude);
            pointItem.setLongitude(longitude);
            pointItem.setName(latitude + ", " + longitude);
            pointItem.setType("coordinates");
            points.add(pointItem);
        }

        Log.d(logTag, "latitude = " + latitude);
        Log.d(logTag, "longitude = " + longitude);
        searchByHotels(query);
    }

    /**
     * Reads every easy-search row ordered by _id into results, then picks one of three states:
     * list with rows, list with only the empty view, or empty view hidden. When isConnected()
     * returns true it returns before reading, which leaves the list hidden as searchFinished left
     * it and results unchanged.
     */
    private void showResults() {
        Log.d(logTag, "setAdapter");
        if (searchListener.isConnected()) return;

        EasySearchTable easySearchTable = new EasySearchTable(context);
        results = easySearchTable.select(easySearchTable.ALL_COLUMNS, "_id ASC");
        easySearchTable.closeDatabase();

        Log.d(logTag, "Temp query: " + searchListener.getToken());
        Log.d(logTag, "pointItems.size(): " + points.size());
        Log.d(logTag, "searchArray.size(): " + results.size());

        // The choice depends on points, not on results. Right after a completed save both hold the
        // same items, but after startSearchNoQuery points is empty whatever rows the table holds.
        if (points.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            // getLocation is called on each display and passed to the adapter together with the
            // rows.
            SearchResultAdapter adapter = new SearchResultAdapter(context, results, getLocation());
            listView.setAdapter(adapter);
        } else {
            Log.d(logTag, "Current query: " + currentQuery);
            // A finished query with no hits shows the list with an empty adapter, which leaves
            // only the header row, plus the empty view.
            if (currentQuery != null) {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.VISIBLE);
                SearchResultAdapter adapter = new SearchResultAdapter(context, new SparseArray<HashMap<String, String>>(), getLocation());
                listView.setAdapter(adapter);
            } else {
                // With no query at all, only the empty view is hidden; the list stays hidden as
                // searchFinished left it.
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Supplied by the subclass and passed to each SearchResultAdapter built in showResults, once
     * per result display.
     */
    public abstract Location getLocation();

    /**
     * Every tap is first written to history. A non-empty map id then opens its category; anything
     * else is handled as a point, which becomes a route point when results are hidden and
     * otherwise opens through openPoint. The last parameter receives the row's map_id.
     */
    private void onItemSelected(String serverId, String name, String address, String latitude, String longitude, String categoryId) {
        // History is saved before saveAsUserPoint runs. A point with neither a server id nor a map
        // id is therefore stored in history under a random id, not the one saveAsUserPoint
        // returns.
        saveToHistory(serverId, name, address, latitude, longitude, categoryId);

        if (categoryId == null || categoryId.equals("")) {
            // Points without a server id get one from saveAsUserPoint, so openPoint always receives the
            // value built from the name, address and coordinates.
            if (serverId == null || serverId.equals("")) {
                serverId = searchListener.saveAsUserPoint(serverId, name, address, latitude, longitude);
            }

            // The route-point path uses only the coordinate strings and the name; the server id
            // obtained above is not passed on.
            if (allResultsHidden) {
                searchListener.setRoutePoint(latitude, longitude, name, alwaysOpen);
            } else {
                openPoint(serverId);
            }
        } else {
            openCategory(categoryId, name);
        }
    }

    /**
     * Deletes earlier rows that share the non-empty map id or server id before inserting, so
     * repeated taps on the same place leave one row for it.
     */
    private void saveToHistory(String serverId, String name, String address, String latitude, String longitude, String mapId) {
        EasySearchHistoryTable easySearchHistoryTable = new EasySearchHistoryTable(context);
        easySearchHistoryTable.createTableIfNotExists();

        if (mapId != null && !mapId.isEmpty()) {
            easySearchHistoryTable.delete("map_id=?", new String[]{mapId});
        }

        if (serverId != null && !serverId.isEmpty()) {
            easySearchHistoryTable.delete("server_id=?", new String[]{serverId});
        }

        // A row with neither key gets a random server id. Each tap draws a fresh one, so repeated
        // taps on such an item add a new row each time.
        if ((mapId == null || mapId.isEmpty()) && (serverId == null || serverId.isEmpty())) {
            serverId = String.valueOf(new Random().nextInt());
        }

        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("address", address);
        cv.put("server_id", serverId);
        // Coordinates are stored as the strings read from the easy-search row.
        cv.put("latitude", latitude);
        cv.put("longitude", longitude);
        cv.put("map_id", mapId);
        easySearchHistoryTable.insert(cv);
        easySearchHistoryTable.closeDatabase();
    }

    /**
     * The analytics event goes first, then the host leaves tourist mode, agrees, and closes the
     * search view. onHint then gets the map id, and onStatus gets true and the name.
     */
    private void openCategory(String mapId, String name) {
        searchListener.sendEvent("easy search", "finished search success", "open category = " + mapId);
        searchListener.disableTouristMode();
        searchListener.onAgree();
        searchListener.closeSearchView();
        searchListener.onHint(mapId);
        searchListener.onStatus(true, name);
    }

    /**
     * Same sequence as openCategory up to closeSearchView, then onInfo with the server id,
     * followed by showSearchPoint.
     */
    private void openPoint(String serverId) {
        searchListener.sendEvent("easy search", "finished search success", "open point = " + serverId);
        searchListener.disableTouristMode();
        searchListener.onAgree();
        searchListener.closeSearchView();
        searchListener.onInfo(serverId);
        searchListener.showSearchPoint();
    }

    /**
     * First stage. Up to two map-list rows whose localized name contains the query become category
     * points, and then the address stage starts. When results are hidden, the database is not
     * queried and the address stage starts at once.
     */
    private void searchByCategories(final String query) {
        Log.d(logTag, "Start search categories");
        eventListener.sendFirebaseEvent("search_by_categories");

        if (allResultsHidden) {
            startSearchByAddress(query);
            return;
        }

        AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> task = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {
            @Override
            protected SparseArray<HashMap<String, String>> doInBackground(Void... voids) {
                return loadCategories(voids);
            }

            @Override
            protected void onPostExecute(SparseArray<HashMap<String, String>> results) {
                showCategories(results);
            }

            protected SparseArray<HashMap<String, String>> loadCategories(Void... voids) {
                String capitalizedQuery;
                // Capitalizes only the first character, so "museum" gives "Museum". SQLite's LIKE
                // folds case only for ASCII letters by default, so this second pattern lets a
                // lowercase non-Latin query reach a name that begins with a capital letter. An
                // empty query makes both patterns "%%", which matches any row up to the limit.
                if (!query.equals("")) {
                    capitalizedQuery = query.substring(0, 1).toUpperCase();
                    capitalizedQuery = capitalizedQuery + query.substring(1);
                } else {
                    capitalizedQuery = "";
                }

                SparseArray<HashMap<String, String>> mapNameArray = new SparseArray<>();

                // A missing map-list table gives an empty result instead of an error, so the chain
                // still moves on.
                MapList mapList = new MapList(context, dbFileName);

                if (mapList.isTableExists()) {
                    // Both the selected column and the filtered column depend on language, e.g.
                    // map_name_en. showCategories reads the name back under the same key.
                    mapNameArray = mapList.select(
                            new String[]{"map_name_" + language, "map_id"},
                            "map_name_" + language + " LIKE ? OR " + "map_name_"
                                    + language + " LIKE ?",
                            new String[]{"%" + capitalizedQuery + "%", "%" + query + "%"},
                            null, null, null, smallLimit);
                }

                mapList.closeDatabase();
                return mapNameArray;
            }

            protected void showCategories(SparseArray<HashMap<String, String>> results) {
                // Runs on the UI thread. Categories are the first items added after startSearch
                // clears points, so they head the saved list.
                if (results != null && results.size() > 0) {
                    PointItem pointItem;

                    for (int i = 0; i < results.size(); i++) {
                        pointItem = new PointItem();
                        HashMap<String, String> result = results.get(i);
                        pointItem.setMapId(result.get("map_id"));
                        pointItem.setName(result.get("map_name_" + language));
                        pointItem.setType("category");
                        points.add(pointItem);
                    }
                }

                startSearchByAddress(query);
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }


    /**
     * Last search stage. It matches hotel names in Russian or English, adds up to two hotel
     * points, and then calls savePointsToDb(false).
     */
    private void searchByHotels(final String query) {
        Log.d(logTag, "Start search hotels");
        eventListener.sendFirebaseEvent("search_by_hotels");

        AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> task = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {
            @Override
            protected SparseArray<HashMap<String, String>> doInBackground(Void... voids) {
                return loadHotels(voids);
            }

            @Override
            protected void onPostExecute(SparseArray<HashMap<String, String>> results) {
                showHotels(results);
            }

            protected SparseArray<HashMap<String, String>> loadHotels(Void... voids) {
                String capitalizedQuery;
                if (!query.equals("")) {
                    capitalizedQuery = query.substring(0, 1).toUpperCase();
                    capitalizedQuery = capitalizedQuery + query.substring(1);
                } else {
                    capitalizedQuery = "";
                }

                SparseArray<HashMap<String, String>> result = new SparseArray<>();

                HotelsTable hotelsTable = new HotelsTable(context, dbFileName);

                if (hotelsTable.isTableExists()) {
                    // name_ru is tried as typed and capitalized, name_en only as typed.
                    result = hotelsTable.select(new String[]{
                            "name_ru", "name_en", "latitude",
                            "longitude", "server_id", "address_ru", "address_en"},
                            "name_ru LIKE ? OR name_ru LIKE ? OR "
                                    + "name_en LIKE ?",
                            new String[]{"%" + query + "%", "%" + capitalizedQuery + "%", "%" + query + "%"},
                            null, null, null, smallLimit);
                }

                hotelsTable.closeDatabase();
                return result;
            }

            protected void showHotels(SparseArray<HashMap<String, String>> results) {
                if (results != null && results.size() > 0) {
                    PointItem pointItem;

                    for (int i = 0; i < results.size(); i++) {
                        pointItem = new PointItem();
                        HashMap<String, String> result = results.get(i);
                        String ruName = result.get("name_ru");
                        Log.d(logTag, "ruName: " + ruName);
                        String enName = result.get("name_en");
                        Log.d(logTag, "nameEn: " + enName);
                        // The display name follows the device locale, not the language field. A
                        // Russian locale with a non-empty Russian name uses that name; otherwise
                        // name_en is used, which may itself be null. The address always comes from
                        // address_en.
                        String locale = Locale.getDefault().getLanguage();
                        if (locale.equals("ru") && ruName != null && !ruName.isEmpty()) {
                            pointItem.setName(ruName);
                        } else {
                            pointItem.setName(result.get("name_en"));
                        }

                        pointItem.setAddress(result.get("address_en"));
                        pointItem.setServerId(result.get("server_id"));

                        // Coordinates that fail to parse stay 0; the hotel is still added.
                        double lat = 0;
                        double lon = 0;
                        try {
                            lat = Double.parseDouble(result.get("latitude"));
                        } catch (NumberFormatException ignored) {
                        }
                        try {
                            lon = Double.parseDouble(result.get("longitude"));
                        } catch (NumberFormatException ignored) {
                        }

                        pointItem.setLatitude(lat);
                        pointItem.setLongitude(lon);
                        pointItem.setType("hotel");
                        points.add(pointItem);
                    }
                }
                // Ends the chain. The save's completion on the UI thread calls searchFinished.
                savePointsToDb(false);
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Splits the query at spaces into words, in order; for example, "red square" gives [red,
     * square]. An empty query gives an empty list.
     */
    private ArrayList<String> splitWords(String query) {
        ArrayList<String> queryByWords = new ArrayList<>();
        String tempQuery = "";
        char[] queryChars = query.toCharArray();
        for (char queryChar : queryChars) {
            if (queryChar == ' ' && !tempQuery.equals("")) {
                queryByWords.add(tempQuery);
                tempQuery = "";
            } else {
                tempQuery = tempQuery + queryChar;
            }
        }

        if (!tempQuery.equals("")) {
            queryByWords.add(tempQuery);
        }

        return queryByWords;
    }

    /**
     * Builds case variants of the whole phrase: all lowercase, first word capitalized, all
     * uppercase, and, for more than one word, every word capitalized. For a LIKE search each
     * variant becomes a contains pattern. For a full-text MATCH the variants are joined into one
     * OR expression of quoted prefix phrases.
     */
    private String[] buildQueryValues(ArrayList<String> queryByWords, boolean virtual) {
        String[] queryValues = new String[3];

        // A single word gets three variants because its every-word-capitalized form would equal
        // the second variant.
        if (queryByWords.size() != 1) {
            queryValues = new String[4];
        }

        for (int i = 0; i < queryValues.length; i++) {
            String temp = "";

            if (i == 0) {
                temp = queryByWords.get(0).toLowerCase();
                for (int j = 1; j < queryByWords.size(); j++) {
                    temp = temp + " " + queryByWords.get(j).toLowerCase();
                }
            }

            if (i == 1) {
                temp = queryByWords.get(0).substring(0, 1).toUpperCase()
                        + queryByWords.get(0).substring(1).toLowerCase();
                for (int j = 1; j < queryByWords.size(); j++) {
                    temp = temp + " " + queryByWords.get(j).toLowerCase();
                }
            }

            if (i == 2) {
                temp = queryByWords.get(0).toUpperCase();
                for (int j = 1; j < queryByWords.size(); j++) {
                    temp = temp + " " + queryByWords.get(j).toUpperCase();
                }
            }

            if (i == 3) {
                temp = queryByWords.get(0).substring(0, 1).toUpperCase()
                        + queryByWords.get(0).substring(1).toLowerCase();
                for (int j = 1; j < queryByWords.size(); j++) {
                    temp = temp + " " + queryByWords.get(j).substring(0, 1).toUpperCase()
                            + queryByWords.get(j).substring(1).toLowerCase();
                }
            }

            // Example for [red, square]. The LIKE form gives "%red square%", "%Red square%", "%RED
            // SQUARE%" and "%Red Square%"; the MATCH form wraps each variant as red square* inside
            // double quotes.
            if (virtual) {
                queryValues[i] = "\"" + temp + "*\"";
            } else {
                queryValues[i] = "%" + temp + "%";
            }
        }

        if (!virtual) {
            return queryValues;
        }

        // The quoted phrases are joined with OR into one string because the caller binds only one
        // placeholder in "name MATCH ?".
        String[] queryValuesTemp = new String[]{""};
        queryValuesTemp[0] = queryValues[0];
        for (int i = 1; i < queryValues.length; i++) {
            queryValuesTemp[0] = queryValuesTemp[0] + " OR " + queryValues[i];
        }

        return queryValuesTemp;
    }

    /**
     * Full-text name search for device languages outside the simple list. It uses one MATCH
     * expression over all case variants and returns up to 250 rows of coordinates, name and server
     * id.
     */
    private SparseArray<HashMap<String, String>> searchNamesVirtual(String query, MarkersVirtualTable markersVirtualTable) {
        Log.d(logTag, "Search by name. Virtual table existing");
        String[] columnsToSelect = new String[]{
                "latitude", "longitude", "name",
                "server_id"};
        ArrayList<String> queryByWords = splitWords(query);
        Log.d(logTag, "queryByWords= " + queryByWords);
        String[] queryValues = buildQueryValues(queryByWords, true);

        for (String queryValue : queryValues) {
            Log.d(logTag, "queryValues= " + queryValue);
        }

        return markersVirtualTable.select(
                columnsToSelect, "name MATCH ?",
                queryValues, null, null, null, largeLimit);
    }

    /**
     * For the listed Western European locales, a single prefix pattern is built from the words as
     * typed, without case variants.
     */
    private SparseArray<HashMap<String, String>> searchNamesVirtualSimple(String query, MarkersVirtualTable markersVirtualTable) {
        Log.d(logTag, "Search by name for anglosaks. Virtual table existing");
        String[] columnsToSelect = new String[]{
                "latitude", "longitude", "name",
                "server_id"};

        ArrayList<String> queryByWords = splitWords(query);
        Log.d(logTag, "queryByWords= " + queryByWords);

        String[] queryValues = new String[]{queryByWords.get(0) + "*"};
        for (int i = 1; i < queryByWords.size(); i++) {
            queryValues[0] = " " + queryValues[0] + queryByWords.get(i) + "*";
        }

        Log.d(logTag, "queryValues= " + queryValues[0]);

        return markersVirtualTable.select(columnsToSelect,
                "name MATCH ?", queryValues, null, null, null, largeLimit);
    }

    /**
     * Fallback for when the markers full-text table is absent: one LIKE term per case variant,
     * joined with OR.
     */
    private SparseArray<HashMap<String, String>> searchNamesPlain(String query, MarkersTable markersTable) {
        Log.d(logTag, "Search by name. No virtual table");
        String[] columnsToSelect = new String[]{
                "latitude", "longitude", "name",
                "server_id"};
        ArrayList<String> queryByWords = splitWords(query);
        Log.d(logTag, "queryByWords= " + queryByWords);
        String[] queryValues = buildQueryValues(queryByWords, false);
        for (String queryValue : queryValues) {
            Log.d(logTag, "queryValues= " + queryValue);
        }
        // The number of placeholders must equal the number of variants. A single word gives "name
        // LIKE ? OR name LIKE ? OR name LIKE ?"; more words give four terms.
        String keyQuery = "name LIKE ?";
        for (int i = 1; i < queryValues.length; i++) {
            keyQuery = keyQuery + " OR name LIKE ?";
        }

        Log.d(logTag, "keyQuery= " + keyQuery);

        return markersTable.select(columnsToSelect, keyQuery, queryValues, null, null, null, largeLimit);
    }

    /**
     * Third stage. Marker names that match the query become "name" points, and then
     * searchByCoordinates runs on the UI thread.
     */
    private void searchByNames(final String query) {
        Log.d(logTag, "Start search by name");
        eventListener.sendFirebaseEvent("search_by_names");

        AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> task = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {
            @Override
            protected SparseArray<HashMap<String, String>> doInBackground(Void... voids) {
                return loadNames(voids);
            }

            @Override
            protected void onPostExecute(SparseArray<HashMap<String, String>> results) {
                showNames(results);
            }

            protected SparseArray<HashMap<String, String>> loadNames(Void... voids) {
                SparseArray<HashMap<String, String>> result;
                MarkersVirtualTable markersVirtualTable = new MarkersVirtualTable(context, dbFileName);
                // Checks for the full-text table without creating it. When the table is absent,
                // the plain markers table is searched with LIKE.
                if (markersVirtualTable.isTableExistsWithoutCreating()) {
                    // The branch depends on the device locale, not on the language field. English,
                    // German, Spanish, French, Portuguese and Italian use the single prefix
                    // pattern; every other language uses the case variants.
                    String lang = Locale.getDefault().getLanguage();
                    if (lang.equals("en") || lang.equals("de") || lang.equals("es")
                            || lang.equals("fr") || lang.equals("pt") || lang.equals("it")) {
                        result = searchNamesVirtualSimple(query, markersVirtualTable);
                    } else {
                        result = searchNamesVirtual(query, markersVirtualTable);
                    }
                } else {
                    MarkersTable markersTable = new MarkersTable(context, dbFileName);
                    result = searchNamesPlain(query, markersTable);
                    markersTable.closeDatabase();
                }

                // The virtual-table object is closed on both branches, while the plain table is
                // closed inside its own branch.
                markersVirtualTable.closeDatabase();
                return result;
            }

            protected void showNames(SparseArray<HashMap<String, String>> results) {
                if (results != null && results.size() > 0) {
                    PointItem pointItem;

                    for (int i = 0; i < results.size(); i++) {
                        pointItem = new PointItem();
                        HashMap<String, String> result = results.get(i);
                        String name = result.get("name");
                        pointItem.setName(name);

                        // Coordinates that fail to parse stay 0, and the name hit is still added.
                        double lat = 0;
                        double lon = 0;
                        try {
                            lat = Double.parseDouble(result.get("latitude"));
                        } catch (NumberFormatException ignored) {
                        }
                        pointItem.setLatitude(lat);
                        try {
                            lon = Double.parseDouble(result.get("longitude"));
                        } catch (NumberFormatException ignored) {
                        }
                        pointItem.setLongitude(lon);
                        pointItem.setServerId(result.get("server_id"));
                        pointItem.setType("name");
                        points.add(pointItem);
                    }
                }

                searchByCoordinates(query);
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Second stage. Without a network, or for a query under seven characters, addresses are
     * searched offline and the chain continues by itself. Otherwise the query goes to the host
     * through onJoin, and the chain only continues when searchAddressOnline is called. Example:
     * "Main St 5" (9 characters) goes to onJoin when online, while "park" goes offline.
     */
    private void startSearchByAddress(String query) {
        Log.d(logTag, "startSearchByAddress");
        if (!isNetworkAvailable() || query.length() < minQueryLength) {
            searchByAddressOffline(query);
        } else {
            searchListener.onJoin(query);
        }
    }

    /**
     * Offline address search for when the full-text address table is missing. It uses one of three
     * sources: the address table's msa_search column when the stored sqlite version is 5 or
     * higher, its msa_address column for lower versions, or the markers table's address column
     * when there is no address table.
     */
    private SparseArray<HashMap<String, String>> searchAddressesInDb(String query) {
        String lowerCaseQuery = query.toLowerCase();
        // Spaces become underscores, which is LIKE's single-character wildcard, so "main street"
        // becomes "main_street" and still matches "main street" or "main-street". newQuery is the
        // same string with its first letter capitalized, e.g. "Main_street".
        lowerCaseQuery = lowerCaseQuery.replace(" ", "_");
        String newQuery = "";

        if (!lowerCaseQuery.equals("")) {
            newQuery = lowerCaseQuery.substring(0, 1).toUpperCase() + lowerCaseQuery.substring(1);
            newQuery = newQuery.replace(" ", "_");
            Log.d(logTag, "newQuery= " + newQuery);

        }

        // The version stays 0 when the version table is missing or empty, which sends an existing
        // address table to the msa_address branch.
        int sqliteVersion = 0;
        DbManager versionTable = new VersionTable(context, dbFileName);
        if (versionTable.isTableExists()) {
            SparseArray<HashMap<String, String>> versionArray = versionTable.select(new String[]{"sqlite"});
            if (versionArray != null && versionArray.size() != 0) {
                sqliteVersion = Integer.valueOf(versionArray.get(0).get("sqlite"));
            }
        }
        versionTable.closeDatabase();

        DbManager markersTable = new MarkersTable(context, dbFileName);
        DbManager addressesTable = new AddressTable(context, dbFileName);
        SparseArray<HashMap<String, String>> addresses;
        if (addressesTable.isTableExists()) {
            if (sqliteVersion >= 5) {

                // In this branch the query is normalized for msa_search: it is lowercased, hyphens
                // are removed, and street-type words in several languages are dropped. A type word
                // is removed only when it has a space on both sides, so "main street 5" becomes
                // "main 5" while "main street" stays unchanged.
                query = query.toLowerCase();
                query = query.replace("-", "")
                        .replace(" проспект ", " ")
                        .replace(" улица ", " ")
                        .replace(" набережная ", " ")
                        .replace(" набережная ", " ")
                        .replace(" аллея ", " ")
                        .replace(" бульвар ", " ")
                        .replace(" дорога ", " ")
                        .replace(" линия ", " ")
                        .replace(" луч ", " ")
                        .replace(" переулок ", " ")
                        .replace(" площадь ", " ")
                        .replace(" проезд ", " ")
                        .replace(" разъезд ", " ")
                        .replace(" ряд ", " ")
                        .replace(" территория ", " ")
                        .replace(" тракт ", " ")
                        .replace(" тупик ", " ")
                        .replace(" шоссе ", " ")
                        .replace(" alley ", " ")
                        .replace(" lane ", " ")
                        .replace(" road ", " ")
                        .replace(" avenue ", " ")
                        .replace(" street ", " ")
                        .replace(" straße ", " ")
                        .replace(" calle ", " ")
                        .replace(" rua ", " ")
                        .replace(" rue ", " ");
                // Splits the normalized query into words at spaces, in the same way as splitWords.
                ArrayList<String> myQueries = new ArrayList<>();
                char[] queryChars = query.toCharArray();
                String tempQuery = "";
                for (char queryChar : queryChars) {
                    if (queryChar == ' ') {
                        Log.d(logTag, "tempQuery= " + tempQuery);
                        if (!tempQuery.equals("")) {
                            myQueries.add(tempQuery);
                            tempQuery = "";
                            continue;
                        }
                    }
                    tempQuery = tempQuery + queryChar;

                }
                if (!tempQuery.equals("")) {
                    myQueries.add(tempQuery);
                }

                String[] columnsToSelect = new String[]{
                        "latitude", "longitude", "msa_address"
                };

                // For one to four words, a first query requires msa_search to end with the words
                // joined without separators, in several orders. Only if that finds nothing is the
                // same tried with a trailing wildcard, so the words may sit anywhere. One word
                // "main": "%main" first, then "%main%".
                if (myQueries.size() == 1) {
                    Log.d(logTag, "One word in query");
                    Log.d(logTag, "myQueries.get(0)= " + myQueries.get(0));
                    addresses = addressesTable.select(
                            columnsToSelect,
                            "msa_search LIKE ?",
                            new String[]{"%" + myQueries.get(0)},
                            null, null, null, smallLimit);

                    if (addresses.size() == 0) {
                        addresses = addressesTable.select(
                                columnsToSelect,
                                "msa_search LIKE ?",
                                new String[]{"%" + myQueries.get(0) + "%"},
                                null, null, null, smallLimit);
                    }
                } else if (myQueries.size() == 2) {

                    // Example for "5 main": "%5main" and "%main5" first, then "%5main%" and
                    // "%main5%".
                    Log.d(logTag, "Two words in query");
                    addresses = addressesTable.select(
                            columnsToSelect,
                            "msa_search LIKE ? OR "
                                    + "msa_search LIKE ?",
                            new String[]{"%" + myQueries.get(0) + myQueries.get(1), "%" + myQueries.get(1) + myQueries.get(0)},
                            null, null, null, smallLimit);

                    if (addresses.size() == 0) {
                        addresses = addressesTable.select(
                                columnsToSelect,
                                "msa_search LIKE ? OR "
                                        + "msa_search LIKE ?",
                                new String[]{"%" + myQueries.get(0) + myQueries.get(1) + "%",
                                        "%" + myQueries.get(1) + myQueries.get(0) + "%"}, null,
                                null, null, smallLimit);
                    }

                } else if (myQueries.size() == 3) {


                    Log.d(logTag, "Three words in query");
                    // Three words are tried in all six orders, each joined without separators.
                    addresses = addressesTable.select(
                            columnsToSelect,
                            "msa_search LIKE ? OR "
                                    + "msa_search LIKE ? OR " + "msa_search"
                                    + " LIKE ? OR " + "msa_search" + " LIKE ? OR "
                                    + "msa_search" + " LIKE ?" +
                                    "OR " + "msa_search" + " LIKE ?",
                            new String[]{"%" + myQueries.get(0) + myQueries.get(1) + myQueries.get(2),
                                    "%" + myQueries.get(2) + myQueries.get(1) + myQueries.get(0),
                                    "%" + myQueries.get(1) + myQueries.get(0) + myQueries.get(2),
                                    "%" + myQueries.get(0) + myQueries.get(2) + myQueries.get(1),
                                    "%" + myQueries.get(1) + myQueries.get(2) + myQueries.get(0),
                                    "%" + myQueries.get(2) + myQueries.get(0) + myQueries.get(1)}, null,
                            null, null, smallLimit);

                    if (addresses.size() == 0) {
                        addresses = addressesTable.select(
                                columnsToSelect,
                                "msa_search LIKE ? OR "
                                        + "msa_search LIKE ? OR " + "msa_search"
                                        + " LIKE ? OR " + "msa_search" + " LIKE ? OR "
                                        + "msa_search" + " LIKE ?" +
                                        "OR " + "msa_search" + " LIKE ?",
                                new String[]{"%" + myQueries.get(0) + myQueries.get(1)
                                        + myQueries.get(2) + "%", "%" + myQueries.get(2)
                                        + myQueries.get(1) + myQueries.get(0) + "%", "%" + myQueries.get(1) + myQueries.get(0)
                                        + myQueries.get(2) + "%", "%" + myQueries.get(0) + myQueries.get(2) + myQueries.get(1)
                                        + "%", "%" + myQueries.get(1) + myQueries.get(2) + myQueries.get(0) + "%",
                                        "%" + myQueries.get(2) + myQueries.get(0) + myQueries.get(1) + "%"}, null,
                                null, null, smallLimit);
                    }

                } else if (myQueries.size() == 4) {

                    // Four words are matched with six patterns built from reorderings of the first
                    // three words together with the fourth, followed by the same retry when
                    // nothing is found.
                    addresses = addressesTable.select(
                            columnsToSelect,
                            "msa_search LIKE ? OR "
                                    + "msa_search LIKE ? OR " + "msa_search"
                                    + " LIKE ? OR " + "msa_search" + " LIKE ? OR "
                                    + "msa_search" + " LIKE ?" +
                                    "OR " + "msa_search" + " LIKE ?",
                            new String[]{"%" + myQueries.get(0) + myQueries.get(1)
                                    + myQueries.get(2) + myQueries.get(3),
                                    "%" + myQueries.get(2) + myQueries.get(1)
                                            + myQueries.get(0) + myQueries.get(3),
                                    "%" + myQueries.get(1) + myQueries.get(0)
                                            + myQueries.get(2) + myQueries.get(3),
                                    "%" + myQueries.get(0) + myQueries.get(2)
                                            + myQueries.get(1) + myQueries.get(3),
                                    "%" + myQueries.get(1) + myQueries.get(2)
                                            + myQueries.get(0) + myQueries.get(3),
                                    "%" + myQueries.get(2) + myQueries.get(0)
                                            + myQueries.get(1)}, null,
                            null, null, smallLimit);

                    if (addresses.size() == 0) {
                        addresses = addressesTable.select(
                                columnsToSelect,
                                "msa_search LIKE ? OR "
                                        + "msa_search LIKE ? OR " + "msa_search"
                                        + " LIKE ? OR " + "msa_search" + " LIKE ? OR "
                                        + "msa_search" + " LIKE ?" +
                                        "OR " + "msa_search" + " LIKE ?",
                                new String[]{"%" + myQueries.get(0) + myQueries.get(1)
                                        + myQueries.get(2) + "%", "%" + myQueries.get(2)
                                        + myQueries.get(1) + myQueries.get(0) + "%"
                                        + myQueries.get(3), "%" + myQueries.get(1)
                                        + myQueries.get(0) + myQueries.get(2) + "%"
                                        + myQueries.get(3), "%" + myQueries.get(0)
                                        + myQueries.get(2) + myQueries.get(1) + "%"
                                        + myQueries.get(3), "%" + myQueries.get(1)
                                        + myQueries.get(2) + myQueries.get(0) + "%"
                                        + myQueries.get(3), "%" + myQueries.get(2)
                                        + myQueries.get(0) + myQueries.get(1) + "%"
                                        + myQueries.get(3)}, null,
                                null, null, smallLimit);
                    }

                } else {
                    // Any other word count falls back to contains patterns on the underscore forms
                    // computed before normalization.
                    addresses = addressesTable.select(
                            columnsToSelect,
                            "msa_search LIKE ? OR "
                                    + "msa_search LIKE ?",
                            new String[]{"%" + lowerCaseQuery + "%", "%" + newQuery + "%"},
                            null, null, null, smallLimit);

                }
            } else {
                String[] columnsToSelect = new String[]{
                        "latitude", "longitude", "msa_address"
                };

                // For lower versions, msa_address is matched with the query as typed and with
                // newQuery, without the normalization above.
                addresses = addressesTable.select(
                        columnsToSelect,
                        "msa_address LIKE ? OR "
                                + "msa_address LIKE ?",
                        new String[]{"%" + query + "%", "%" + newQuery + "%"}, null, null, null, smallLimit);

            }

        } else {
            // Without an address table, the markers table is searched by its address column. This
            // path also returns name and server_id, and showAddresses prefers the name when one is
            // present.
            String[] columnsToSelect = new String[]{
                    "latitude", "longitude", "name",
                    "icon_url", "server_id", "more_info_url",
                    "favorite", "id", "map_id", "map_name",
                    "address"
            };
            addresses = markersTable.select(
                    columnsToSelect,
                    "address LIKE ? OR "
                            + "address LIKE ?",
                    new String[]{"%" + query + "%", "%" + newQuery + "%"},
                    null, null, null, smallLimit);
        }

        addressesTable.closeDatabase();
        markersTable.closeDatabase();
        return addresses;
    }

    /**
     * Full-text address search. One prefix MATCH pattern built from the words is run against
     * msa_search, returning up to 250 rows; no case variants are built here.
     */
    private SparseArray<HashMap<String, String>> searchAddressVirtual(String query, AddressVirtualTable addressVirtualTable) {
        ArrayList<String> queryByWords = splitWords(query);
        Log.d(logTag, "queryByWords= " + queryByWords);

        String[] queryValues = new String[]{queryByWords.get(0) + "*"};
        for (int i = 1; i < queryByWords.size(); i++) {
            queryValues[0] = " " + queryValues[0] + queryByWords.get(i) + "*";
        }

        Log.d(logTag, "queryValues= " + queryValues[0]);

        String[] columnsToSelect = new String[]{
                "latitude", "longitude", "msa_address"
        };
        return addressVirtualTable.select(
                columnsToSelect, "msa_search MATCH ?", queryValues, null,
                null, null, largeLimit);
    }

    /**
     * Offline address stage. It uses the full-text address table when that table exists and
     * searchAddressesInDb otherwise. It then adds the hits as "address offline" points, shortest
     * name first, and continues with searchByNames.
     */
    private void searchByAddressOffline(final String query) {
        Log.d(logTag, "Start search by address offline");
        eventListener.sendFirebaseEvent("search_by_address_offline");

        AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> task = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {
            @Override
            protected SparseArray<HashMap<String, String>> doInBackground(Void... voids) {
                return loadAddresses(voids);
            }

            @Override
            protected void onPostExecute(SparseArray<HashMap<String, String>> results) {
                showAddresses(results);
            }

            protected SparseArray<HashMap<String, String>> loadAddresses(Void... voids) {
                SparseArray<HashMap<String, String>> addresses;
                AddressVirtualTable addressVirtualTable = new AddressVirtualTable(context, dbFileName);
                if (addressVirtualTable.isTableExistsWithoutCreating()) {
                    addresses = searchAddressVirtual(query, addressVirtualTable);
                } else {
                    addresses = searchAddressesInDb(query);
                }

                addressVirtualTable.closeDatabase();
                return addresses;
            }

            protected void showAddresses(SparseArray<HashMap<String, String>> results) {
                ArrayList<PointItem> pointList = new ArrayList<>();
                if (results != null && results.size() > 0) {
                    PointItem pointItem;

                    for (int i = 0; i < results.size(); i++) {
                        pointItem = new PointItem();
                        HashMap<String, String> result = results.get(i);
                        // Only the markers-table fallback returns a name column, so rows from the
                        // address tables are named by msa_address.
                        if (result.get("name") != null && !result.get("name").equals("")) {
                            pointItem.setName(result.get("name"));
                        } else {
                            pointItem.setName(result.get("msa_address"));
                        }
                        double lat = 0;
                        double lon = 0;
                        try {
                            lat = Double.parseDouble(result.get("latitude"));
                        } catch (NumberFormatException ignored) {
                        }
                        pointItem.setLatitude(lat);
                        try {
                            lon = Double.parseDouble(result.get("longitude"));
                        } catch (NumberFormatException ignored) {
                        }
                        pointItem.setLongitude(lon);
                        pointItem.setServerId(result.get("server_id"));
                        pointItem.setAddress(result.get("msa_address"));
                        pointItem.setType("address offline");
                        pointList.add(pointItem);
                    }
                    // Orders the hits by name length only, shortest first; for example, "Main St
                    // 1" (9 characters) comes before "Main Street 10" (14). Collections.sort is
                    // stable, so names of equal length keep the order the query returned.
                    Collections.sort(pointList, new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return compareItems((PointItem) lhs, (PointItem) rhs);
                        }

                        public int compareItems(PointItem i1, PointItem i2) {
                            if (i1.getName().length() > i2.getName().length()) {
                                return 1;
                            } else if (i1.getName().length() == i2.getName().length()) {
                                return 0;
                            } else {
                                return -1;
                            }
                        }
                    });
                }

                // The sorted address hits are appended after any category points, and then the
                // name stage starts.
                points.addAll(pointList);
                searchByNames(query);
            }
        };

        // executeOnExecutor does not exist before Honeycomb, so the plain execute is used on those
        // platform levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            task.execute();
        }
    }

    /**
     * Online counterpart of the offline address stage. It parses response in the background,
     * appends the hits as "address online" points, and continues with searchByNames even when
     * response is null or yields nothing. provider 1 selects the Bing parser; any other value uses
     * the Yandex parser.
     */
    public void searchAddressOnline(final String query, final String response, final int provider) {
        AsyncTask<Void, Void, ArrayList<PointItem>> task = new AsyncTask<Void, Void, ArrayList<PointItem>>() {
            @Override
            protected ArrayList<PointItem> doInBackground(Void... voids) {
                return parseResponse(voids);
            }

            @Override
            protected void onPostExecute(ArrayList<PointItem> results) {
                addAddresses(results);
            }

            protected ArrayList<PointItem> parseResponse(Void... voids) {
                if (response == null) return null;

                ArrayList<AddressItem> addressList;
                if (provider == 1) {
                    BingResultParser bingResultParser = new BingResultParser();
                    addressList = bingResultParser.parseBingAddress(response);
                } else {
                    YandexResultParser yandexResultParser = new YandexResultParser();
                    addressList = yandexResultParser.parseYandexAddress(response);
                }

                if (addressList != null && addressList.size() > 0) {
                    ArrayList<PointItem> results = new ArrayList<>();
                    PointItem pointItem;
                    Double d;

                    for (AddressItem addressItem : addressList) {
                        pointItem = new PointItem();
                        d = addressItem.getLatitude();

                        // A zero latitude or longitude from the parser is not copied, so the
                        // PointItem keeps its own value.
                        if (d != 0) {
                            pointItem.setLatitude(d);
                        }

                        d = addressItem.getLongitude();

                        if (d != 0) {
                            pointItem.setLongitude(d);
                        }

                        // The address text is used as both address and display name.
                        if (addressItem.getAddress() != null) {
                            pointItem.setAddress(addressItem.getAddress());
                            pointItem.setName(addressItem.getAddress());
                        }

                        results.add(pointItem);
                    }
                    // The parsed order is reversed before the hits are added, so the parser's last
                    // item comes first.
                    Collections.reverse(results);
                    return results;
                } else {
                    Log.d(logTag, "Parser is null");
                    return null;
                }
            }

            protected void addAddresses(ArrayList<PointItem> results) {
                // The type is set here on the UI thread, not during parsing. A null result adds
                // nothing but still moves on to the name stage.
                if (results != null) {
                    for (PointItem pointItem : results) {
                        pointItem.setType("address online");
                        points.add(pointItem);
                    }
                }

                searchByNames(query);
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    // Check network is on
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true whenever an active network is reported, without checking whether it is
        // actually connected; a null active network counts as no network.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }
}
