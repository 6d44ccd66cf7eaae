/*
 * Shows an expandable list of city groups. onCreate sets up the list over the shared groups and
 * cities lists, then fetches getRelationsUrl() on a background thread. Back on the main thread,
 * RegionBindHelper.readCities fills those lists, the adapter is notified, and the empty view shows
 * if no group came. A tapped city's id and name go to RegionBindHelper.bind. Subclasses change
 * only the URL and the title.
 */
package com.beldario.appid903.binder_module;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ExpandableListView;

import com.beldario.appid903.R;
import com.beldario.appid903.activities.SubActivity;
import com.beldario.appid903.helper.Settings;
import com.beldario.appid903.network.Helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.client.UrlConnectionClient;

/**
 * "Change city": the guides of other cities, grouped, from the relations API (or, offline, the
 * other cities of the main JSON). A tap opens that city's app or its store listing.
 */
public class RegionBindActivity extends SubActivity {

    /**
     * Parallel lists: cities.get(i) holds the rows of groups.get(i). They are handed to the
     * adapter once and later filled in place.
     */
    private final ArrayList<Map<String, String>> groups = new ArrayList<>();
    private final ArrayList<ArrayList<Map<String, String>>> cities = new ArrayList<>();
    private RegionBindHelper binder;
    private String appId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.region_bind);
        // Must be set before the task below builds getRelationsUrl(), which reads it.
        appId = new Settings().getAppId(this);
        binder = new RegionBindHelper(myPreferencesManager);
        final ExpandableListView list = (ExpandableListView) findViewById(R.id.region_bind_list);
        list.setAdapter(new CityListAdapter(this, groups, cities, null));
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Positions line up because readCities adds each group together with its children.
                Map<String, String> city = cities.get(groupPosition).get(childPosition);
                binder.bind(RegionBindActivity.this, RegionBindActivity.this, city.get("id"),
                        city.get("cityName"), null, RegionBindHelper.ClickSource.List);
                return true;
            }
        });
        // Uses the thread pool, so the fetch is not queued behind other serial AsyncTasks.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... urls) {
                return fetch(urls[0]);
            }

            @Override
            protected void onPostExecute(String json) {
                // A null json from a failed fetch still reaches readCities, which then falls back
                // to the stored other-cities list.
                binder.readCities(json, appId, getString(R.string.region_bind_other_cities), groups, cities);
                ((CityListAdapter) list.getExpandableListAdapter()).notifyDataSetChanged();
                // expandGroup(0) would fail on an empty list, so it is guarded.
                if (!groups.isEmpty()) {
                    list.expandGroup(0);
                }
                findViewById(R.id.region_bind_progress).setVisibility(View.GONE);
                findViewById(R.id.region_bind_empty).setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getRelationsUrl());
    }

    protected String getRelationsUrl() {
        return Settings.url(Settings.API_URL + Settings.APP_RELATIONS_API + "&appId=" + appId
                + "&lang=" + Locale.getDefault().getLanguage());
    }

    /**
     * The body of a successful GET, or null.
     */
    private static String fetch(String url) {
        try {
            Response response = new UrlConnectionClient().execute(
                    new Request("GET", url, Collections.<Header>emptyList(), null));
            // Any non-200 status or IOException yields null, the same as no answer.
            return response.getStatus() == 200 ? new Helper().getMyBodyString(response) : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void setActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The title comes from getTitleRes so a subclass can swap only the string.
            actionBar.setTitle(getTitleRes());
        }
    }

    protected int getTitleRes() {
        return R.string.region_bind_title;
    }

    @Override
    public void setTag() {
        TAG = "RegionBindActivity";
    }
}
