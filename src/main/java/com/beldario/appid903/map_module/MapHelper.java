/*
 * Turns marker rows read from the database into MarkersSorted entries ordered for list display. It
 * also offers static helpers that parse a row's coordinates and test a point against the map
 * borders kept in Prefs. sortData reads the sort type from preferences when a manager was given
 * and stores it in the static MarkersSorted.sortType, which compareTo reads. It then builds one
 * entry per row with its distance to the user in kilometres and sorts them in reverse of
 * compareTo. Because sortType is static, the last sortData call decides the order for every later
 * comparison.
 */
package com.beldario.appid903.map_module;

import android.location.Location;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid903.helper.MyPreferencesManager;
import com.beldario.appid903.helper.Prefs;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class MapHelper {


    private final int LIMIT_GOOGLE = 100;

    MyPreferencesManager myPreferencesManager;

    public MapHelper() {
    }

    public MapHelper(MyPreferencesManager preferencesManager) {
        this.myPreferencesManager = preferencesManager;
    }


    public MarkersSorted[] sortData(Location userLocation, SparseArray<HashMap<String, String>> markersFromDB) {
        // Without a preferences manager the sort type stays 0, which orders by distance.
        int sortType = 0;

        if (myPreferencesManager != null) {
            sortType = myPreferencesManager.loadIntPreferences("maplist_sort_type");
            Log.d("MapHelper", "sortType = " + sortType);
        }

        if (markersFromDB == null) {
            return null;
        }



        if (markersFromDB.size() < 300) {
            markersFromDB.size();
        }

        MarkersSorted[] markersUnSortedArray = new MarkersSorted[markersFromDB.size()];

        MarkersSorted.sortType = sortType;

        for(int i = 0; i < markersFromDB.size(); i++) {
            // SparseArray.get takes a key, not a position, so rows are expected under keys 0 to
            // size - 1.
            HashMap<String, String> hashMap = markersFromDB.get(i);

            Location itemLocation = new Location("itemLocation");
            itemLocation.setLatitude(getLatitudeFromHashMap(hashMap));
            itemLocation.setLongitude(getLongitudeFromHashMap(hashMap));
            float distance = 0;
            if (userLocation != null) {
                // distanceTo returns metres, so 2500 m becomes 2.5 km. Without a user location
                // every distance stays 0.
                distance = userLocation.distanceTo(itemLocation) / 1000; //in km
            }

            boolean isRecommended = false;

            String recommended = hashMap.get("recommended"); //recommended - recommended object
            if (recommended != null) {
                // Only the exact string "1" marks an item as recommended.
                isRecommended = recommended.equals("1");
            }


            MarkersSorted markersSorted = new MarkersSorted(hashMap, distance, isRecommended);
            markersUnSortedArray[i] = markersSorted;
        }



        // reverseOrder puts the greater compareTo result first. Recommended items come first, then
        // nearer ones, because compareTo compares the other's distance to this one: with 5 km and
        // 2 km, the 2 km item leads. Under sort type 1 names run A to Z.
        Arrays.sort(markersUnSortedArray, Collections.reverseOrder());
        Log.d("MapHelper", "markersUnSortedArray = " + markersUnSortedArray.length);
        return markersUnSortedArray;

    }


    /**
     * A null map, a missing key or an unparseable value all give 0.0.
     */
    public static double getLatitudeFromHashMap(HashMap<String, String> hashMap) {
        double latitude = 0.0;

        if (hashMap != null) {
            String latStr = hashMap.get("latitude");
            if (latStr != null) {
                try {
                    latitude = Double.parseDouble(latStr);
                } catch (NumberFormatException e) {
                    return 0.0;
                }

            }
        }
        return latitude;
    }

    /**
     * Check whether the point lies inside the borders of the map.
     * @param currentLat - lat point
     * @param currentLon  - lon point
     * @return - true if the point is inside the borders
     */
    public static boolean isPointInMap(double currentLat, double currentLon) {
        // An empty or unparseable border counts as 0. With no borders saved, all four are 0, and
        // no point can pass the strict comparisons.
        String left = Prefs.getLeftBorder();
        String bottom = Prefs.getBottomBorder();
        String right = Prefs.getRightBorder();
        String top = Prefs.getTopBorder();

        double leftBorder = 0;
        double bottomBorder = 0;
        double rightBorder = 0;
        double topBorder = 0;

        if (!left.equals("")) {
            try {
                leftBorder = Double.parseDouble(left);
            } catch (NumberFormatException e) {
                leftBorder = 0;
            }
        }

        if (!bottom.equals("")) {
            try {
                bottomBorder = Double.parseDouble(bottom);
            } catch (NumberFormatException e) {
                bottomBorder = 0;
            }
        }

        if (!right.equals("")) {
            try {
                rightBorder = Double.parseDouble(right);
            } catch (NumberFormatException e) {
                rightBorder = 0;
            }
        }

        if (!top.equals("")) {
            try {
                topBorder = Double.parseDouble(top);
            } catch (NumberFormatException e) {
            }
        }

        // All tests are strict, so a point on a border is outside. With left 10, right 20, bottom
        // 40 and top 50, the point (45, 15) is inside but (50, 15) is not.
        if (leftBorder < currentLon && currentLon < rightBorder && bottomBorder < currentLat && currentLat < topBorder)
            return true;
        else
            return false;
    }


    /**
     * Same fallback as the latitude parser: missing or bad input gives 0.
     */
    public static double getLongitudeFromHashMap(HashMap<String, String> hashMap) {
        double longitude = 0;

        if (hashMap != null) {
            String str = hashMap.get("longitude");
            if (str != null) {
                try {
                    longitude = Double.parseDouble(str);
                } catch (NumberFormatException e) {
                    return 0.0;
                }
            }
        }

        return longitude;
    }
}
