/*
 * Shows the current app's favorite markers as a list. attachBaseContext first wraps the base
 * context in the saved language. onCreate then queries the user table for favorite rows, has
 * MapHelper wrap and order them, and binds the result to a MarkersAdapter. If there are no rows,
 * it shows a tip text instead. Tapping a row is handled by MarkersAdapter, which hands the marker
 * back to the calling activity and finishes this one.
 */
package com.beldario.appid903.map_module;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid903.R;
import com.beldario.appid903.activities.SubActivity;
import com.beldario.appid903.database.DbManager;
import com.beldario.appid903.database.UserTable;
import com.beldario.appid903.helper.MyContextWrapper;
import com.beldario.appid903.helper.MyPreferencesManager;
import com.beldario.appid903.helper.Settings;

import java.util.HashMap;

public class FavoriteListActivity extends SubActivity {

    @Override
    protected void attachBaseContext(Context base) {
        // This runs before onCreate, so the preferences manager is created here. onCreate reuses
        // the same field when MapHelper reads the sort type.
        myPreferencesManager = new MyPreferencesManager(base);
        String langCode = myPreferencesManager.loadStringPreferences("user_lang_pref");
        if (!langCode.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(base, langCode));
        } else
            super.attachBaseContext(base);
    }

    @Override
    public void setTag() {
        this.TAG = "FavoriteListActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_listview);

        TextView textView = (TextView) findViewById(R.id.map_listView_no_user_markers_tip);

        ListView listView = (ListView) findViewById(R.id.map_listView);
        listView.setPadding(0, 0, 0, 0);

        DbManager dbManager = new UserTable(FavoriteListActivity.this);
        String  currentAppId = new Settings().getAppId(FavoriteListActivity.this);
        String[] columns = new String[]{
                "latitude",
                "longitude",
                "name",
                "icon_url",
                "server_id",
                "more_info_url",
                "favorite",
                "id",
                "map_id",
                "map_name",
                "author",
        };
        // Only rows flagged "1" as favorite and saved under the current app id are listed.
        String whereClause = "favorite=? AND app_id=?";
        String[] whereArgs = new String[]{"1", currentAppId};
        String groupBy = null;
        String having = null;
        String orderBy = "id";

        SparseArray<HashMap<String, String>> markersFavoriteArray = dbManager.select(columns, whereClause, whereArgs, groupBy, having, orderBy, null);
        if (markersFavoriteArray != null && markersFavoriteArray.size() > 0) {
            textView.setVisibility(View.GONE);
                MapHelper mapHelper = new MapHelper(myPreferencesManager);
                // No user location is passed, so every distance is 0. The "recommended" column is
                // not selected, so no row is lifted to the top. Under sort type 0 all rows
                // therefore compare equal, and the stable sort keeps the id order from the query.
                // Sort type 1 orders them by name.
                MarkersSorted[] data = mapHelper.sortData(null, markersFavoriteArray);
                // With null circle views, the adapter skips all updates to the favorite counters.
                MarkersAdapter markersAdapter = new MarkersAdapter(FavoriteListActivity.this, data, null, null);
                listView.setAdapter(markersAdapter);

        } else {
            textView.setVisibility(View.VISIBLE);
        }

        // The rows are already held in the array, so the database is closed once the list is
        // built.
        dbManager.closeDatabase();
    }

    @Override
    public void setActionBarTitle() {

    }
}
