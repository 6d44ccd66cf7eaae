package com.beldario.appid903.binder_module;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.beldario.appid903.callbacks.EventTracker;
import com.beldario.appid903.helper.AllInOne;
import com.beldario.appid903.helper.MyPreferencesManager;
import com.beldario.appid903.helper.Settings;
import com.beldario.appid903.map_module.MapHelper;
import com.beldario.appid903.objects.MyGeoPoint;
import com.beldario.appid903.start.StartActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Binds this city's guide to the others: tells whether a point lies in this city's region and
 * opens the guide app of another city, com.beldario.appid&lt;id&gt;.
 */
public class RegionBindHelper {

    public static final String PACKAGE_PREFIX = "com.beldario.appid";

    /**
     * Where the user asked for another city; sent to analytics and as the store campaign term.
     */
    public enum ClickSource {
        Scheme, List
    }

    private MyPreferencesManager preferences;

    public RegionBindHelper(MyPreferencesManager preferences) {
        this.preferences = preferences;
    }

    /**
     * True when the point lies inside the map borders the server JSON gave for this city.
     */
    public boolean isPointOnMap(double latitude, double longitude) {
        return MapHelper.isPointInMap(latitude, longitude);
    }

    /**
     * Opens the guide of city appId at point (may be null). This city's own id reopens the start
     * screen, which refreshes the data and shows the point on the map. Another installed city app
     * gets the point as a geo: link, which its SplashActivity reads; an app that is not installed
     * opens its store listing.
     */
    public void bind(Activity activity, EventTracker tracker, String appId, String name, MyGeoPoint point, ClickSource source) {
        tracker.sendEvent("binder", source.name(), appId + ": " + name);
        Intent intent;
        if (appId.equals(new Settings().getAppId(activity))) {
            intent = new Intent(activity, StartActivity.class);
            intent.putExtra("is_need_easymap_activity", true);
            intent.putExtra("refresh_map", true);
            if (point != null) {
                intent.putExtra("my_geo_point", point);
            }
        } else {
            intent = activity.getPackageManager().getLaunchIntentForPackage(PACKAGE_PREFIX + appId);
            if (intent == null) {
                AllInOne.openListing(activity, PACKAGE_PREFIX + appId, "binder", source.name().toLowerCase());
                return;
            }
            if (point != null) {
                intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse("geo:" + point.getLatitude() + ","
                        + point.getLongitude() + "?z=" + point.getZoom()));
            }
        }
        activity.startActivity(intent);
    }

    /**
     * Fills the city list: groups from the relations answer
     * [{"name": group, "cities": [{"id": appId, "name": city}, ...]}, ...], or, when it is missing
     * or empty, one group titled otherCitiesTitle from the other_cities_guide list of the main
     * JSON. A group row maps "groupName", a city row "cityName" and "id". The entry of this city
     * itself names its region for the address search (region_bind_activity_name_<appId>).
     */
    public void readCities(String relationsJson, String appId, String otherCitiesTitle,
                           ArrayList<Map<String, String>> groups, ArrayList<ArrayList<Map<String, String>>> cities) {
        try {
            if (relationsJson != null) {
                for (JsonElement element : new JsonParser().parse(relationsJson).getAsJsonArray()) {
                    JsonObject group = element.getAsJsonObject();
                    addGroup(group.get("name").getAsString(), group.getAsJsonArray("cities"), appId, groups, cities);
                }
            }
            String otherCities = preferences.loadStringPreferences("other_cities_guide");
            if (groups.isEmpty() && !otherCities.isEmpty()) {
                addGroup(otherCitiesTitle, new JsonParser().parse(otherCities).getAsJsonArray(), appId, groups, cities);
            }
        } catch (RuntimeException e) {
            // a malformed list shows as empty
            groups.clear();
            cities.clear();
        }
    }

    private void addGroup(String title, JsonArray array, String appId,
                          ArrayList<Map<String, String>> groups, ArrayList<ArrayList<Map<String, String>>> cities) {
        ArrayList<Map<String, String>> children = new ArrayList<>();
        for (JsonElement element : array) {
            JsonObject city = element.getAsJsonObject();
            Map<String, String> child = new HashMap<>();
            child.put("id", city.get("id").getAsString());
            child.put("cityName", city.get("name").getAsString());
            if (appId.equals(child.get("id"))) {
                preferences.saveStringPreferences("region_bind_activity_name_" + appId, child.get("cityName"));
            }
            children.add(child);
        }
        Map<String, String> group = new HashMap<>();
        group.put("groupName", title);
        groups.add(group);
        cities.add(children);
    }
}
