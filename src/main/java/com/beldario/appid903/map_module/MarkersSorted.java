package com.beldario.appid903.map_module;

import java.util.HashMap;

/**
 * Uses the raw Comparable, so comparing with a non-MarkersSorted throws ClassCastException.
 */
public class MarkersSorted implements Comparable {


    final String LOG_TAG = "MarkersSorted";

    /**
     * Static and shared by all instances; sortData sets it before sorting.
     */
    public static int sortType = 0; //0 - by distance, 1 - A-Z
    public HashMap<String, String> item;
    public float distance = 0;

    private boolean isRecommended = false;


    public MarkersSorted(HashMap<String, String> item, float distance, boolean isRecommended) {
        this.item = item;
        this.distance = distance;
        this.isRecommended = isRecommended;

    }


    /**
     * Use sortType - 0 - by distance, 1 - by name
     */
    @Override
    public int compareTo(Object other) {
        MarkersSorted o = (MarkersSorted) other;

            // A recommended item compares greater than a plain one; two recommended items compare
            // like two plain ones.
            if (isRecommended != o.isRecommended) { //recommended items go first
                return isRecommended ? 1 : -1;
            } else {
                if (sortType == 1) { //sort by name
                    // If either name is missing the distance order is used instead.
                    if (o.item.get("name") == null || item.get("name") == null)
                        return Float.compare(o.distance, distance);
                    else {

                        return (o.item.get("name")).compareToIgnoreCase(item.get("name"));

                    }
                } else { //default
                    // Reversed compare: with the reverseOrder sort the shortest distance ends up
                    // first.
                    return Float.compare(o.distance, distance);
                }
            }
        }



}
