/*
 * Shows a two-level catalog of maps read from a local SQLite database, with a switch to a list of
 * past searches, and passes every pick to the host activity through AnalyticsListener.
 * onCreateView loads the history once and wires the list, switch and up button. It adds a download
 * footer when no patch expansion file is found, then shows either history or the catalog.
 * loadMapList reads the first level while parentMapId is null and the children of parentMapId
 * otherwise; onMapSelected and navigateUp move between the two levels by changing parentMapId and
 * reloading. setCoordinatesMode must be called before the view is created, since onCreateView
 * reads coordinatesMode once.
 */
package com.beldario.appid903.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.beldario.appid903.R;
import com.beldario.appid903.adapters.HistoryAdapter;
import com.beldario.appid903.adapters.PoiCategoryAdapter;
import com.beldario.appid903.database.EasySearchHistoryTable;
import com.beldario.appid903.database.MapList;
import com.beldario.appid903.database.MapListFirst;
import com.beldario.appid903.callbacks.AnalyticsListener;
import com.beldario.appid903.helper.Helper;
import com.beldario.appid903.helper.MyPreferencesManager;
import com.beldario.appid903.helper.Settings;
import com.beldario.appid903.search.StartHelper;
import com.beldario.appid903.start.StartActivity;

import java.util.HashMap;

public class CatalogFragment extends Fragment implements View.OnClickListener {
    /**
     * Rows of the catalog list now shown, keyed by list position; each row holds map_id and the
     * map_name_<lang> column. It is replaced on every loadMapList call that finds the first-level
     * table.
     */
    private SparseArray<HashMap<String, String>> mapList;
    /**
     * Search history rows, highest _ID first, read once in onCreateView. Both showHistory and
     * history taps use this snapshot, so searches added later appear only after the view is
     * recreated.
     */
    SparseArray<HashMap<String, String>> historyRecords;
    /**
     * Selected first-level map id; null means the top level is shown.
     */
    private String parentMapId = null;
    /**
     * Language code from Helper; it picks which map_name_ column is read and sorted on.
     */
    private String lang = "en";
    private String appId = "";
    private MyPreferencesManager preferences;
    private LinearLayout downloadDataContainer;
    private LinearLayout upButtonLayout;
    private Helper helper;
    private Switch modeSwitch;
    /**
     * True while the first level is shown; it decides whether a catalog tap drills down or opens a
     * map.
     */
    private boolean isTopLevel;
    private int topPadding;
    /**
     * When true, the switch is hidden and only history is shown. A history tap with a server id
     * then sends its coordinates to the host as a route point instead of opening the map.
     */
    private boolean coordinatesMode = false;
    private ListView listView;
    private AnalyticsListener callbacks;
    /**
     * Passed unchanged to setRoutePoint with each coordinates-mode pick.
     */
    private boolean markerFlag = false;

    public static CatalogFragment newInstance() {
        return new CatalogFragment();
    }

    @Override
    public void onAttach(Context context) {
        // Throws ClassCastException at attach when the host does not implement AnalyticsListener,
        // so later callbacks calls can rely on the field being set.
        Log.d("CatalogFragment", "onAttach");
        super.onAttach(context);
        try {
            callbacks = (AnalyticsListener) context;
        } catch(ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement onCatalog");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("CatalogFragment", "onCreateView");
        // Resize mode makes the window shrink above the soft keyboard instead of being covered by
        // it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        helper = new Helper(getContext());
        lang = new Helper(getContext()).getPersistLang();
        View view = inflater.inflate(R.layout.catalog_fragment, container, false);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.catalog_fragment_container);
        preferences = new MyPreferencesManager(getContext());
        listView = (ListView) view.findViewById(R.id.catalog_fragment_listView);
        linearLayout.setPadding(0, topPadding, 0, 0);
        // History is read before the list and switch are wired, so a tap or the first showHistory
        // call already has records.
        loadHistory();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // History handles the tap when the switch is on, when no catalog was ever loaded,
                // or in coordinates mode.
                if (modeSwitch.isChecked() || mapList == null || coordinatesMode) {
                    if (historyRecords == null) {
                        return;
                    }
                    HashMap<String, String> mapData = historyRecords.get(position);
                    if (mapData != null) {
                        String mapId = mapData.get("map_id");
                        String serverId = mapData.get("server_id");
                        String mapNameWithType = mapData.get("name");
                        Log.d("CatalogFragment", "mapId = " + mapId);
                        Log.d("CatalogFragment", "serverId= " + serverId);
                        // A record may carry a map id, a server id, or both; both branches can run
                        // for one tap.
                        if (mapId != null && !mapId.isEmpty()) {
                            openMap(mapId, mapNameWithType);
                        }

                        if (serverId != null && !serverId.isEmpty()) {
                            if (coordinatesMode) {
                                String lat = mapData.get("latitude");
                                String lng = mapData.get("longitude");
                                String name = mapData.get("name");
                                // Latitude and longitude are passed on as the stored strings,
                                // without parsing.
                                callbacks.setRoutePoint(lat, lng, name, markerFlag);
                            } else {
                                openServerMap(serverId);
                            }
                        }
                    } else {
                        Toast.makeText(getContext(), "History is empty", Toast.LENGTH_LONG).show();
                    }

                } else {
                    // mapList.get returns null for a position past the rows, such as the
                    // download-data footer.
                    HashMap<String, String> mapData = mapList.get(position);
                    if (mapData == null) {
                        return;
                    }
                    String mapId = mapData.get("map_id");
                    String mapName = mapData.get("map_name_" + lang);
                    onMapSelected(mapId, mapName);
                }
            }
        });

        upButtonLayout = (LinearLayout) view.findViewById(R.id.catalog_fragment_up_button_layout);
        upButtonLayout.setOnClickListener(this);

        modeSwitch = (Switch) view.findViewById(R.id.catalog_fragment_switch);
        // The switch text names the mode a further tap would switch to: checked shows history and
        // takes the directory label, unchecked shows the catalog and takes the history label.
        modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Log.d("CatalogFragment", "isChecked = " + isChecked);
                if (isChecked) {
                    modeSwitch.setText(getString(R.string.directory));
                    showHistory();
                } else {
                    modeSwitch.setText(getString(R.string.history));
                    loadMapList();
                }
            }
        });

        appId = new Settings().getAppId(getContext());
        String dbHashName = "sqlite_hash_" + appId;
        preferences.loadStringPreferences(dbHashName);
        // StartHelper is used here only to look up the patch expansion file; its zip-status
        // callback is left empty.
        StartHelper startHelper = new StartHelper(getContext(), appId, preferences) {
            @Override
            public void updateZipStatus(String status) {
            }
        };
        String obbDbPath = startHelper.getAPKExpansionFiles("patch");
        Log.d("CatalogFragment", "obbDbPath: " + obbDbPath);
        // No expansion file present: offer to download the data
        if (obbDbPath.isEmpty()) {
            // The footer is added before loadMapList sets the adapter, because ListView on older
            // Android versions accepts footers only before setAdapter. Its visibility is then
            // toggled by showDownloadButton and hideDownloadButton.
            addDownloadDataButton();
        }

        // coordinatesMode must already be set here; changing it later does not change the shown
        // mode until the view is recreated.
        if (coordinatesMode) {
            modeSwitch.setVisibility(View.GONE);
            showHistory();
        } else {
            modeSwitch.setVisibility(View.VISIBLE);
            loadMapList();
        }

        return view;
    }


    public void setMarkerFlag(boolean markerFlag) {
        this.markerFlag = markerFlag;
    }

    public void setCoordinatesMode(boolean coordinatesMode) {
        this.coordinatesMode = coordinatesMode;
    }

    /**
     * Only clears the selection state, so callers must reload the list, as navigateUp does.
     * loadMapList sets isTopLevel back to true when the table exists.
     */
    public void resetSelection() {
        parentMapId = null;
        isTopLevel = false;
    }

    /**
     * The table is created first so the select does not meet a missing table on a fresh install.
     * The database is closed right after, leaving historyRecords as an in-memory result.
     */
    private void loadHistory() {
        EasySearchHistoryTable historyTable = new EasySearchHistoryTable(getContext());
        historyTable.createTableIfNotExists();
        historyRecords = historyTable.select(historyTable.ALL_COLUMNS, BaseColumns._ID + " DESC");
        historyTable.closeDatabase();
    }

    private void showHistory() {
        HistoryAdapter historyAdapter = new HistoryAdapter(getContext(), historyRecords);
        listView.setAdapter(historyAdapter);
    }

    /**
     * Rebuilds the list adapter from the database file named by Settings, based on the current
     * parentMapId. Example: parentMapId "12" with lang "en" selects MapList rows whose
     * map_id_first is 12, sorted by map_name_en.
     */
    public void loadMapList() {
        Settings settings = new Settings();
        String dbFileName = settings.getDbFileName(getContext(), "CatalogFragment");
        MapListFirst mapListFirst = new MapListFirst(getContext(), dbFileName);
        Log.d("CatalogFragment", "Is exist: " + mapListFirst.isTableExistsWithoutCreating());

        PoiCategoryAdapter poiCategoryAdapter;
        // When the first-level table is absent, nothing is queried and the adapter is built over
        // whatever mapList already holds, which is null if no earlier load succeeded.
        if (mapListFirst.isTableExistsWithoutCreating()) {
            if (parentMapId == null) {
                // Top level: show the first-level map list
                modeSwitch.setVisibility(View.VISIBLE);
                upButtonLayout.setVisibility(View.GONE);
                mapList = mapListFirst.select(new String[]{"map_id", "map_name_" + lang},
                        "map_name_" + lang + " ASC");
                Log.d("CatalogFragment", "mapIdes.size(): " + mapList.size());
                mapListFirst.closeDatabase();

                isTopLevel = true;
                poiCategoryAdapter = new PoiCategoryAdapter(getContext(), mapList, lang);
                // The download footer is shown only at the top level.
                showDownloadButton();
            } else {
                // Nested level: show the maps belonging to the selected parent
                modeSwitch.setVisibility(View.GONE);
                upButtonLayout.setVisibility(View.VISIBLE);
                MapList mapList1 = new MapList(getContext(), dbFileName);
                String[] restrictedColumns = new String[]{"map_id", "map_name_" + lang};
                String whereClause = "map_id_first";
                // parentMapId is bound as a selection argument rather than joined into the clause
                // text.
                mapList = mapList1.select(restrictedColumns, whereClause + "=?", new String[]{parentMapId},
                        "map_name_" + lang + " ASC");
                mapList1.closeDatabase();
                isTopLevel = false;
                poiCategoryAdapter = new PoiCategoryAdapter(getContext(), mapList, lang);
                hideDownloadButton();
            }
        } else {
            Log.d("CatalogFragment", "mapListFirst is empty: " + mapList);
            poiCategoryAdapter = new PoiCategoryAdapter(getContext(), mapList, lang);
        }

        listView.setDividerHeight(1);
        listView.setAdapter(poiCategoryAdapter);
    }

    private void hideDownloadButton() {
        if (downloadDataContainer != null) {
            downloadDataContainer.setVisibility(View.GONE);
        }
    }

    private void showDownloadButton() {
        if (downloadDataContainer != null) {
            downloadDataContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when listView is null; onCreateView calls it after listView has been found.
     */
    private void addDownloadDataButton() {
        if (listView != null) {
            Log.d("CatalogFragment", "addDownloadDataButton");
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            View downloadDataLayout = inflater.inflate(R.layout.download_data,
                    listView, false);
            downloadDataContainer = (LinearLayout) downloadDataLayout.findViewById(R.id.download_data_container);
            Button downloadButton = (Button) downloadDataLayout.findViewById(R.id.download_data_btn);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("CatalogFragment", "onClick");
                    // The update flag is set and the start screen launched only when there is
                    // enough free space; otherwise the needed and available sizes are shown.
                    boolean haveFreeSpace = helper.isHaveFreeSpaceForDb(preferences);
                    if (haveFreeSpace) {
                        preferences.saveIntPreferences("is_db_need_update", 1);
                        Intent intent = new Intent(getContext(), StartActivity.class);
                        startActivity(intent);
                    } else {
                        showNoSpaceError();
                    }
                }
            });
            listView.addFooterView(downloadDataLayout);
        }
    }

    private void showNoSpaceError() {
        // Both sizes are in bytes and are turned into whole megabytes by integer division. For
        // example, 157286400 bytes shows as 150 Mb, and anything under 1048576 bytes shows as 0
        // Mb.
        long dbSize = helper.getDbSize(preferences);
        long freeSpace = helper.getTotalSpaceOnStorage();
        String errorMessage = "Error. No free space. You have: "
                + freeSpace / 1024 / 1024 + " Mb. " + "You need: " + dbSize / 1024 / 1024 + " Mb.";
        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * onAgree is sent for every catalog tap. A top-level tap stores the id as the parent and
     * reloads to show its children; a nested tap opens the map under its localized name.
     */
    private void onMapSelected(String mapId, String mapName) {
        Log.d("CatalogFragment", "mapId = " + mapId);
        callbacks.onAgree();
        if (isTopLevel) {
            parentMapId = mapId;
            loadMapList();
        } else {
            openMap(mapId, mapName);
        }
    }

    /**
     * Shared by catalog taps and history taps. The host is told to leave tourist mode and close
     * search before the map id and status arrive.
     */
    private void openMap(String mapId, String mapNameWithType) {
        callbacks.disableTouristMode();
        callbacks.onAgree();
        callbacks.closeSearchView();
        callbacks.onHint(mapId);
        callbacks.onStatus(true, mapNameWithType);
    }

    /**
     * Used for history rows with a server id outside coordinates mode. After the id is passed
     * through onInfo, the host is asked to show the search point.
     */
    private void openServerMap(String serverId) {
        callbacks.disableTouristMode();
        callbacks.onAgree();
        callbacks.closeSearchView();
        callbacks.onInfo(serverId);
        callbacks.showSearchPoint();
    }

    /**
     * Returns to the first level; the up button that triggers this is visible only at nested
     * levels.
     */
    private void navigateUp() {
        resetSelection();
        loadMapList();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.catalog_fragment_up_button_layout) {
            navigateUp();
        }
    }
}
