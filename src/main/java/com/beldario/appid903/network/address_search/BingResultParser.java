/*
 * Turns the JSON text of a Bing location search into AddressItem entries. It walks resourceSets,
 * takes only the first set, and reads each of its resources. Every resource gives the address from
 * its "name" field, and the first geocode point gives coordinates. A point that MapHelper reports
 * as outside the map drops the whole item. A resource with no usable coordinates is still kept,
 * just without latitude and longitude. It returns null for null, empty or malformed input.
 * Otherwise it returns a list, which may be empty.
 */
package com.beldario.appid903.network.address_search;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.beldario.appid903.helper.LogUtils;
import com.beldario.appid903.map_module.MapHelper;
import com.beldario.appid903.map_module.search.AddressItem;

import java.util.ArrayList;

public final class BingResultParser {
    private static final String LOG_TAG = "BingRequestListener";

    public ArrayList<AddressItem> parseBingAddress(String responseString){

        // Only this guard and the syntax-error catch produce null. Valid JSON without the expected
        // nodes falls through to an empty list.
        if(responseString!=null && ! responseString.equals("")) {
            ArrayList<AddressItem> addressItems = new ArrayList<>();
            JsonParser parser = new JsonParser();
            JsonElement mainElement;
            try {
                mainElement = parser.parse(responseString);
            } catch (JsonSyntaxException e){
                return null;
            }
            JsonObject json = mainElement.getAsJsonObject();
            if(json != null){
                Log.d(LOG_TAG, "json= " + json);

                JsonArray resourceSets = json.getAsJsonArray("resourceSets");
                if(resourceSets!=null && resourceSets.size()>0 ){
                    // Only the first resource set is read, even when the response carries several.
                    JsonObject resourceSetsItem = resourceSets.get(0).getAsJsonObject();
                    if(resourceSetsItem != null){
                        JsonArray resources = resourceSetsItem.getAsJsonArray("resources");
                        if(resources != null && resources.size() >0){
                            addressItems = new ArrayList<>();
                            for(int i =0 ; i<resources.size(); i++){
                                AddressItem item = new AddressItem();
                                JsonObject resourcesItem = resources.get(i).getAsJsonObject();
                                LogUtils.debug(LOG_TAG, "resourcesItem: " + resourcesItem);
                                item.setAddress(resourcesItem.get("name").getAsString());
                                JsonArray geocodePoints = resourcesItem.getAsJsonArray("geocodePoints");
                                if(geocodePoints!=null && geocodePoints.size()!=0){
                                    JsonObject geocodePointsItem = geocodePoints.get(0).getAsJsonObject();
                                    JsonArray coordinates = geocodePointsItem.getAsJsonArray("coordinates");
                                    LogUtils.debug(LOG_TAG, "coordinates: " + coordinates);
                                    // Coordinates are read as [latitude, longitude]. For example,
                                    // [55.75, 37.61] gives latitude 55.75 and longitude 37.61.
                                    if(coordinates!=null && coordinates.size()>1){
                                        double lat = coordinates.get(0).getAsDouble();
                                        double lon = coordinates.get(1).getAsDouble();
                                        // This continue skips the add below, so points outside the
                                        // map never reach the result. The filter applies only when
                                        // coordinates are present.
                                        if(!MapHelper.isPointInMap(lat,lon)){
                                            continue;
                                        }
                                        LogUtils.debug(LOG_TAG,"Point on map");
                                        item.setLatitude(lat);
                                        item.setLongitude(lon);
                                    }
                                }
                                // This is reached both for points inside the map and for resources
                                // that have no geocode point or fewer than two coordinates.
                                addressItems.add(item);
                            }
                        }
                    }
                }
            }

            return addressItems;
        } else return null;
    }
}
