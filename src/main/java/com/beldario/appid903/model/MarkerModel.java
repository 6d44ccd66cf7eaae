/*
 * MarkerModel connects a host screen, which must implement MarkerController, to the local SQLite
 * tables, running database and network work on an RxJava io thread and handing results to the host
 * on the main thread. Favorites are read from the user table, their server ids are cached in
 * serverIds, and then the host sets, draws and refreshes them. Adding or removing a favorite
 * writes the user table, sets the flag in the markers table, and then reruns that same favorites
 * flow. A tapped map point is shown at once, then named after the closest stored address within
 * 100 m and saved as the single non-favorite user point. Every subscription goes into one
 * CompositeDisposable, which dispose() clears.
 */
package com.beldario.appid903.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid903.callbacks.MarkerController;
import com.beldario.appid903.database.AddressVirtualTable;
import com.beldario.appid903.database.DbManager;
import com.beldario.appid903.database.MapList;
import com.beldario.appid903.database.MarkersTable;
import com.beldario.appid903.database.UserTable;
import com.beldario.appid903.helper.LangHelper;
import com.beldario.appid903.helper.LogUtils;
import com.beldario.appid903.helper.MyPreferencesManager;
import com.beldario.appid903.helper.Prefs;
import com.beldario.appid903.helper.Settings;
import com.beldario.appid903.objects.Address;
import com.beldario.appid903.objects.Marker;
import com.beldario.appid903.billing.PromoEligibility;
import com.beldario.appid903.views.MapControlsView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Model for markers data.
 */

public class MarkerModel {
    /**
     * Used only by refreshView, to report a denied permission.
     */
    private MapControlsView view;
    /**
     * The constructor's Context cast to MarkerController; every UI callback in this class goes
     * through it.
     */
    private MarkerController host;
    private Context context;
    /**
     * Collects every subscription made here, so dispose() can cancel all pending work at once.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Server ids of the favorites from the most recent favoritesFlow run; rebuilt from scratch
     * each time and read by getServerIds and containsServerId.
     */
    private HashSet<String> serverIds = new HashSet<>();

    /**
     * The context must implement MarkerController, because the cast below is the only way the host
     * is obtained.
     */
    public MarkerModel(Context context, MapControlsView view) {
        this.context = context;
        this.view = view;
        try {
            host = (MarkerController) context;
        } catch (ClassCastException e) {
            // Rethrows the cast failure unchecked and keeps only its message, so a wrong context
            // fails at construction rather than at the first callback.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 1. Load from DB;
     * 2. Add markers and routes;
     */

    public void loadFavorites(String appId) {
        // favoritesFlow has no subscribeOn, so the query and collectServerIds run on the thread
        // that calls this method; only the host drawing steps move to the main thread. No error
        // consumer is given.
        Observable<Boolean> observable = favoritesFlow(appId);

        compositeDisposable.add(observable.subscribe());
    }

    /**
     * Pipeline shared by loadFavorites, addFavorite and removeFavorite: query, cache ids, hand the
     * rows to the host, then draw and refresh on the main thread. The Boolean from refreshMap is
     * the value subscribers receive.
     */
    private Observable<Boolean> favoritesFlow(String appId) {
        return
        Observable.just(true)
                .map((startFlow) -> queryFavorites(appId))
                .map((array) -> collectServerIds(array))
                .map((array) -> host.setFavorites(array))
                .observeOn(AndroidSchedulers.mainThread())
                .map((result) -> host.drawFavorites())
                .map((result) -> host.refreshMap());
    }

    /**
     * Reads rows by keys 0 to size()-1 and returns the array unchanged, so it can sit inside a map
     * step between the query and host.setFavorites.
     */
    private SparseArray<HashMap<String, String>> collectServerIds(SparseArray<HashMap<String, String>> array) {
        serverIds.clear();
        for (int i = 0; i < array.size(); i++) {
            serverIds.add(array.get(i).get("server_id"));
        }
        return array;
    }

    /**
     * Writes the tapped point to the markers table and returns the title unchanged, so
     * addUserPoint's next step can show it.
     */
    private String saveUserPoint(double latitude, double longitude, String userPointName, String title, String serverId) {
        MarkersTable markersTable = new MarkersTable(context, new Settings().getDbFileName(context, "Model"));
        // Removes the previous unsaved user point first, so this code leaves at most one row with
        // favorite 0 and user_point 1.
        markersTable.delete("favorite=? AND user_point=?", new String[]{"0", "1"});
        ContentValues cValues = new ContentValues();
        // Reuses the random id from buildUserPoint, so the stored row matches the details the host
        // is already showing.
        cValues.put("server_id", serverId);

        if (!userPointName.isEmpty()) {
            cValues.put("name", userPointName);
        } else {
            // An empty name falls back to coordinates with four decimals, e.g. 48.85661, 2.35222
            // gives "48.8566, 2.3522"; the separator follows the default locale.
            cValues.put("name", String.format("%.4f, %.4f", latitude, longitude));
        }

        cValues.put("country", "");
        cValues.put("city", "");

        // Save address if got one
        if (title != null) {
            cValues.put("address", title);
        } else {
            cValues.put("address", "");
        }

        cValues.put("icon_url", "");
        cValues.put("latitude", latitude);
        cValues.put("longitude", longitude);
        cValues.put("more_info_url", "");
        cValues.put("favorite", 0);
        cValues.put("user_point", 1);
        cValues.put("description", "");
        // The device language is stored with the row.
        cValues.put("lang", Locale.getDefault().getLanguage());
        cValues.put("map_id", "");
        markersTable.insert(cValues);
        markersTable.closeDatabase();
        return title;
    }

    /**
     * Shows the details at once with a coordinate name and a progress indicator; the address
     * lookup and save then run on an io thread.
     */
    public void addUserPoint(double latitude, double longitude) {
        HashMap<String, String> point = buildUserPoint(latitude, longitude, "", "");
        host.showDetails(point);
        host.showInfoWindowProgress();

        Observable observable =
        Observable.just(true)
                .subscribeOn(Schedulers.io())
                .map((flow) -> findNearestAddress(latitude, longitude))
                .map((name) -> saveUserPoint(latitude, longitude, name, name, point.get("server_id")))
                .observeOn(AndroidSchedulers.mainThread())
                .map((name) -> host.setInfoWindowAddress(name))
                .map((x) -> host.hideInfoWindowProgress());

        compositeDisposable.add(observable.subscribe());
    }

    /**
     * Builds the in-memory map for a user point with the same fields as saveUserPoint, as strings,
     * but without lang or map_id.
     */
    public HashMap<String, String> buildUserPoint(double latitude, double longitude, String userPointName, String title) {
        HashMap<String, String> markersData = new HashMap<>();
        // The server id is a random int, which can be negative, e.g. "-1834502917".
        markersData.put("server_id", String.valueOf(new Random().nextInt()));

        if (!userPointName.isEmpty()) {
            markersData.put("name", userPointName);
        } else {
            markersData.put("name", String.format("%.4f, %.4f", latitude, longitude));
        }

        markersData.put("country", "");
        markersData.put("city", "");

        if (title != null) {
            markersData.put("address", title);
        } else {
            markersData.put("address", "");
        }

        markersData.put("icon_url", "");
        markersData.put("latitude", String.valueOf(latitude));
        markersData.put("longitude", String.valueOf(longitude));
        markersData.put("more_info_url", "");
        markersData.put("favorite", "0");
        markersData.put("user_point", "1");
        markersData.put("description", "");

        return markersData;
    }

    // Returns the name of the closest stored address, or the formatted coordinates if there is none
    private String findNearestAddress(double latitude, double longitude) {
        Location currentLocation = new Location("provider");
        // "#.00" with RoundingMode.DOWN truncates to two decimals, e.g. 48.8579 becomes "48.85"
        // and -2.3518 becomes "-2.35".
        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        decimalFormat.setRoundingMode(RoundingMode.DOWN);

        String[] matchPrefixes = new String[2];
        matchPrefixes[0] = decimalFormat.format(latitude) + "*";
        matchPrefixes[1] = decimalFormat.format(longitude) + "*";
        // Commas become dots for locales that format with a comma, and the sign is stripped, so
        // -2.3518 becomes the prefix query "2.35*".
        matchPrefixes[0] = matchPrefixes[0].replace(",", ".");
        matchPrefixes[0] = matchPrefixes[0].replace("-", "");
        matchPrefixes[1] = matchPrefixes[1].replace(",", ".");
        matchPrefixes[1] = matchPrefixes[1].replace("-", "");

        currentLocation.setLatitude(latitude);
        currentLocation.setLongitude(longitude);

        Settings settings = new Settings();
        String dbFileName = settings.getDbFileName(context, "Model");
        SparseArray<Address> addressSparseArray = new SparseArray<>();
        AddressVirtualTable addressVirtualTable = new AddressVirtualTable(context, dbFileName);

        String[] columnsFromDB = {"msa_address", "latitude", "longitude"};
        // Placeholders only: the first row read replaces both values.
        float minDistance = 0;
        int id = 0;

        // When the address table is missing, no query runs and the coordinates are returned at the
        // end.
        if (addressVirtualTable.isTableExistsWithoutCreating()) {
            SQLiteDatabase db = addressVirtualTable.getReadableDatabase();
            // A full-text prefix match on each coordinate. INTERSECT keeps only rows whose
            // latitude and longitude both start with the truncated values, which narrows the
            // search to a small area before distances are measured.
            String newQuery = "SELECT * FROM addr_search_virtual WHERE latitude MATCH '" + matchPrefixes[0] + "' INTERSECT " +
                    "SELECT * FROM addr_search_virtual WHERE longitude MATCH '" + matchPrefixes[1] + "'";
            Cursor c = db.rawQuery(newQuery, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        Address addressElement = new Address();
                        // Fills the Address from the three columns; the latitude and longitude
                        // columns are read as strings and parsed with Double.valueOf.
                        for (int i = 0; i < columnsFromDB.length; i++) {
                            if (columnsFromDB[i].equals("msa_address")) {
                                addressElement.setName(c.getString(c.getColumnIndex(columnsFromDB[i])));
                            } else if (columnsFromDB[i].equals("latitude")) {
                                addressElement.setLatitude(Double.valueOf(c.getString(c.getColumnIndex(columnsFromDB[i]))));
                            } else if (columnsFromDB[i].equals("longitude")) {
                                addressElement.setLongitude(Double.valueOf(c.getString(c.getColumnIndex(columnsFromDB[i]))));
                            }
                        }

                        Location pointLocation = new Location("provider");
                        pointLocation.setLatitude(addressElement.getLatitude());
                        pointLocation.setLongitude(addressElement.getLongitude());
                        // Distance in meters from the tapped point to this row, computed by
                        // Location.distanceTo.
                        float distance = currentLocation.distanceTo(pointLocation);

                        // The first row always becomes the initial candidate, even at a distance of 0.
                        if (addressSparseArray.size() == 0 || distance < minDistance) {
                            minDistance = distance;
                            // id is the index this row is about to get below. For distances 40, 25
                            // and 60 this ends with id 1 and minDistance 25.
                            id = addressSparseArray.size();
                        }
                        addressSparseArray.put(addressSparseArray.size(), addressElement);
                    } while (c.moveToNext());
                }

                c.close();
            }
            // Take address from the array which is the closest
            if (addressSparseArray.size() > id && minDistance < 100) { // Do not use further than 100 meters
                addressVirtualTable.closeDatabase();
                return addressSparseArray.get(id).getName();
            } else {
                addressVirtualTable.closeDatabase();
                return String.format("%.4f, %.4f", latitude, longitude);
            }
        }

        // Reached only when the address table does not exist.
        addressVirtualTable.closeDatabase();
        return String.format("%.4f, %.4f", latitude, longitude);
    }

    /**
     * Checks the permission off the main thread and calls the view only when it is denied; nothing
     * happens when it is granted.
     */
    public void refreshView() {
        Observable observable =
        Observable.just(true)
                .subscribeOn(Schedulers.io())
                .map((flow) -> host.hasPermission())
                .observeOn(AndroidSchedulers.mainThread());
        compositeDisposable.add(observable.subscribe((Consumer<Boolean>) (granted) -> {
            if (!granted) view.onPermissionDenied();
        }));
    }

    /* Favorites info taken from the database
     */
    private SparseArray<HashMap<String, String>> queryFavorites(String appId) {
        // Selects only rows with favorite=1 for the given appId.
        DbManager userTable = new UserTable(context);
        SparseArray<HashMap<String, String>> array = userTable.select(new String[]{"latitude", "longitude", "name", "icon_url",
                        "server_id", "more_info_url", "favorite", "id", "map_id", "map_name", "description", "address"},
                "favorite=? AND app_id=?", new String[]{"1", appId}, null, null, "id", null);
        userTable.closeDatabase();
        return array;
    }

    /**
     * Runs in order on an io thread: insert into the user table, set the markers-table flag, then
     * reload favorites, so that serverIds and the map include the new one. The host is refreshed
     * and resumed on the main thread. No error consumer is given.
     */
    public void addFavorite(Marker marker, String appId) {
        Observable observable =
        Observable.just(true)
                .subscribeOn(Schedulers.io())
                .map((flow) -> insertFavorite(marker, appId))
                .map((flow) -> updateFavoriteFlag(marker.getServerId(), 1))
                .flatMap((flow) -> {
                    // Subscribed from the io thread, so the favorites query runs there too.
                    return favoritesFlow(appId);
                })
                .observeOn(AndroidSchedulers.mainThread());

        compositeDisposable.add(observable.subscribe((Consumer<Boolean>) (flag) -> {
            host.refresh();
            host.resume();
        }));
    }

    /**
     * Returns the live set, so callers see later reloads.
     */
    public HashSet<String> getServerIds() { return serverIds; }

    /**
     * Reflects only the most recent favoritesFlow, so a newly added favorite counts only after
     * addFavorite's reload has run collectServerIds.
     */
    public boolean containsServerId(String serverId) {
        if (serverIds.contains(serverId)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Mirror of addFavorite: delete the user-table rows, clear the markers-table flag, then reload
     * favorites and refresh the host.
     */
    public void removeFavorite(Marker marker, String appId) {
        Observable observable =
        Observable.just(true)
                .subscribeOn(Schedulers.io())
                .map((flow) -> deleteFromUserTable(marker))
                .map((flow) -> updateFavoriteFlag(marker.getServerId(), 0))
                .flatMap((flow) -> {
                    return favoritesFlow(appId);
                })
                .observeOn(AndroidSchedulers.mainThread());

        compositeDisposable.add(observable.subscribe((Consumer<Boolean>) (flag) -> {
            host.refresh();
            host.resume();
        }));
    }

    // Delete marker from user table
    private boolean deleteFromUserTable(Marker marker) {
        String markerServerId = marker.getServerId();
        DbManager userTable = new UserTable(context);
        // Deletes every user-table row with this server id, whatever its app_id.
        userTable.delete("server_id=?", new String[]{markerServerId});
        userTable.closeDatabase();
        return true;
    }

    // Insert marker in user table
    private boolean insertFavorite(Marker marker, String appId) {
        ContentValues cValues = new ContentValues();
        cValues.put("name", marker.getName());
        cValues.put("latitude", marker.getLatitude());
        cValues.put("longitude", marker.getLongitude());
        cValues.put("icon_url", marker.getIconUrl());
        cValues.put("more_info_url", marker.getMoreInfoUrl());
        cValues.put("description", marker.getDescription());
        cValues.put("favorite", 1);
        cValues.put("map_id", marker.getMapId());
        cValues.put("server_id", marker.getServerId());

        cValues.put("gallery_author", marker.getGalleryAuthor());
        cValues.put("address", marker.getAddress());
        cValues.put("author", marker.getAuthor());
        cValues.put("tel_ext", marker.getTelExt());
        cValues.put("website", marker.getWebsite());
        cValues.put("email", marker.getEmail());
        cValues.put("opening_hours", marker.getOpeningHours());
        cValues.put("descriptionUrl", marker.getDescriptionUrl());
        cValues.put("descriptionAuthor", marker.getDescriptionAuthor());

        DbManager userTable = new UserTable(context);
        // app_id is written only when the user table is at version 5 or later and appId is
        // non-empty; otherwise the column is left unset.
        if (userTable.getVersion() >= 5 && !appId.equals("")) {
            cValues.put("app_id", appId);
        }

        userTable.insert(cValues);
        userTable.closeDatabase();
        return true;
    }

    /* Set the favorite flag of the marker in the markers table
     */
    private boolean updateFavoriteFlag(String serverId, int flagValue) {
        ContentValues cValues = new ContentValues();
        cValues.put("favorite", flagValue);
        Settings settings = new Settings();
        MarkersTable markersTable = new MarkersTable(context, settings.getDbFileName(context, "Model"));
        markersTable.update(cValues, "server_id=?", new String[]{serverId});
        markersTable.closeDatabase();
        return true;
    }

    /* Load the marker with the given server id and pass it to the host
    */
    public void fetchMarkerById(String markerId) {

        LogUtils.debug("Model", "getMarkerById: " + markerId);
        // Progress is shown before the query, and hideInfoWindowProgress runs after the host has
        // received the rows.
        host.showInfoWindowProgress();

        Observable observable =
        Observable.just(true)
                .subscribeOn(Schedulers.io())
                .map((flow) -> queryMarkerById(markerId))
                .observeOn(AndroidSchedulers.mainThread())
                .map((array) -> host.setInfoWindowPages(array))
                .map((result) -> host.hideInfoWindowProgress());

        compositeDisposable.add(
                observable.subscribe(
                        (Consumer<Boolean>) (result) -> {
                            LogUtils.debug("Model", "getMarkerById OK");
                        }, (Consumer<Throwable>) (error) -> Log.e("Model", "Exception in getMarkerById: " + error))
        );
    }

    // Query
    private SparseArray<HashMap<String, String>> queryMarkerById(String markerId) {
        LogUtils.debug("Model", "loadMarkerById: " + markerId);

        Settings settings = new Settings();
        String dbFileName = settings.getDbFileName(context, "Model");
        MarkersTable markersTable = new MarkersTable(context, dbFileName);

        // All rows matching the server id are passed to the host as info window pages.
        SparseArray<HashMap<String, String>> array = markersTable.select(new String[]{"latitude", "longitude", "name", "icon_url", "server_id",
                        "more_info_url", "favorite", "id", "map_id", "map_name", "description", "ratingPlus", "lang",
                        "opening_hours", "address", "tel", "email", "website"},
                "server_id=?", new String[]{markerId});
        markersTable.closeDatabase();

        return array;
    }

    // Load the localized name of the marker's map
    public void loadMapName(String markerId, String lang) {
        LogUtils.debug("Model", "getType: " + markerId);
        Observable observable =
        Observable.just(true)
                .subscribeOn(Schedulers.io())
                .map((flow) -> queryMapName(markerId, lang))
                .observeOn(AndroidSchedulers.mainThread())
                .map((mapName) -> host.setInfoWindowSubtitle(mapName));

        compositeDisposable.add(observable.subscribe());
    }

    /**
     * Two-step lookup: map_id from the markers table, then the column "map_name_" + lang from the
     * map list; e.g. lang "de" reads map_name_de. Returns "" for an empty or null id, no marker
     * row, an empty map_id, a missing map table or no map row.
     */
    private String queryMapName(String markerId, String lang) {
        String resultMapName = "";

        Settings settings = new Settings();
        String dbFileName = settings.getDbFileName(context, "Model");
        MarkersTable markersTable = new MarkersTable(context, dbFileName);

        if (markerId != null && !markerId.equals("")) {
            SparseArray<HashMap<String, String>> array = markersTable.select(new String[]{"map_id"}, "server_id=?", new String[]{markerId});
            if (array.size() > 0) {
                String mapId = array.get(0).get("map_id");
                if (!mapId.equals("")) {
                    MapList mapList = new MapList(context, dbFileName);
                    if (mapList.isTableExists()) {
                        SparseArray<HashMap<String, String>> mapArray = mapList.select(new String[]{"map_name_" + lang}, "map_id=?", new String[]{mapId}, null, null, null, null);
                        if (mapArray.size() > 0) {
                            resultMapName = mapArray.get(0).get("map_name_" + lang);
                        }
                    }
                    mapList.closeDatabase();
                }
            }
        }
        // The markers table is closed on every path, including the early ones that skip the map
        // lookup.
        markersTable.closeDatabase();
        return resultMapName;
    }

    // Report zero funnel event
    public void reportInstallEvent(String appId) {
        // Install and purchase reports send position 0; only reportPaidView passes a real
        // position.
        LogUtils.debug("Model", "zeroFunnelRequest");
        Observable observable =
        Observable.just(true)
                .subscribeOn(Schedulers.io())
                .map((flow) -> postEvent(Settings.url("http://stats.example/api/installevent"), 0, appId));
        // Fire and forget: the result of postEvent is ignored and no error consumer is set.
        compositeDisposable.add(observable.subscribe());
    }

    // Report paid ad purchase
    public void reportPaidPurchase(String appId) {
        Observable observable =
                Observable.just(true)
                .subscribeOn(Schedulers.io())
                .map((flow) -> postEvent(Settings.url("http://stats.example/api/paidbuyads"), 0, appId));
        compositeDisposable.add(observable.subscribe());
    }

    // Report paid ad view
    public void reportPaidView(int pos, String appId) {
        Observable observable =
        Observable.just(true)
                .subscribeOn(Schedulers.io())
                .map((flag) -> postEvent(Settings.url("http://stats.example/api/paidviewads"), pos, appId));
        // pos is the ad position passed in by the caller.
        compositeDisposable.add(observable.subscribe());
    }

    // Sends all event data to our server
    private boolean postEvent(String url, int pos, String appId) {
        // Posts a form synchronously, which is why each caller subscribes on an io thread. Returns
        // true once the response body has been read, or false on an IOException or when there is
        // no UUID.
        OkHttpClient client = new OkHttpClient();
        String userUUID = Prefs.getUUID();
        // Nothing is sent while the stored UUID is empty.
        if (!userUUID.isEmpty()) {
            PromoEligibility promoEligibility = new PromoEligibility();
            LangHelper mPreferences = new LangHelper(new MyPreferencesManager(context));

            String isPaid = "0";
            // paid is "1" only when PromoEligibility accepts the stored preferences.
            if (promoEligibility.isEligibleForPromo(mPreferences)) {
                isPaid = "1";
            }

            FormBody formBody = new FormBody.Builder()
                    .add("id", userUUID)
                    .add("lang", Locale.getDefault().getLanguage())
                    .add("v", "1.84")
                    .add("d", "0")
                    .add("appId", appId)
                    .add("p", String.valueOf(pos))
                    .add("paid", isPaid)
                    .add("price", Prefs.getPrice())
                    .build();

            Request request = new Request.Builder().url(url).post(formBody).build();

            try {
                // The response body is only logged; its content does not affect the result.
                LogUtils.debug("Model", "Response: " + client.newCall(request).execute().body().string());
                return true;
            } catch (IOException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    // Disposes all subscriptions
    public void dispose() {
        // clear() disposes current subscriptions but keeps the composite usable, so calls made
        // after dispose() still add and run new work.
        compositeDisposable.clear();
    }
}
