/*
 * Turns a Yandex geocoder JSON reply into AddressItem entries. It follows response, then
 * GeoObjectCollection, then featureMember, and reads each GeoObject. The address comes from
 * metaDataProperty.GeocoderMetaData.text. Coordinates come from the Point "pos" string, which
 * holds longitude first and latitude second, split on spaces. Objects that MapHelper places
 * outside the map are dropped. Objects without a Point are kept without coordinates. It returns
 * null for null, empty or malformed text, and otherwise a list that may be empty.
 */
package com.beldario.appid903.network.address_search;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.beldario.appid903.map_module.MapHelper;
import com.beldario.appid903.map_module.search.AddressItem;

import java.util.ArrayList;

public class YandexResultParser {
    private static final String LOG_TAG = "YandexResultParser";

    public ArrayList<AddressItem> parseYandexAddress(String responseString){
        if(responseString!=null && ! responseString.equals("")) {
            ArrayList<AddressItem> addressItems = new ArrayList<>();
            JsonParser parser = new JsonParser();
            JsonElement mainElement;
            try {
                mainElement = parser.parse(responseString);
            } catch (JsonSyntaxException e){
                // Only malformed JSON gives null here. Well-formed JSON missing the expected keys
                // still yields an empty list.
                return null;
            }
            JsonObject json = mainElement.getAsJsonObject();
            if (json != null) {
                Log.d(LOG_TAG, "json= " + json);
                JsonObject response = json.getAsJsonObject("response");
                if(response!=null){
                JsonObject geoCollection = response.getAsJsonObject("GeoObjectCollection");
                if(geoCollection!=null){
                    JsonArray featureMembers = geoCollection.getAsJsonArray("featureMember");
                    if(featureMembers != null){
                        addressItems = new ArrayList<>();
                        for(int i=0; i<featureMembers.size(); i++){
                            JsonObject featureItem = featureMembers.get(i).getAsJsonObject();
                            if(featureItem!=null){
                                JsonObject geoObject =  featureItem.get("GeoObject").getAsJsonObject();
                                if(geoObject!=null){
                                    AddressItem item = new AddressItem();
                                    JsonObject metaDataProperty = geoObject.get("metaDataProperty").getAsJsonObject();
                                    if(metaDataProperty!=null){
                                        JsonObject geocoderMetaData = metaDataProperty.get("GeocoderMetaData").getAsJsonObject();
                                        if(geocoderMetaData!=null){
                                            // If the metadata chain is absent, the item keeps
                                            // whatever address AddressItem starts with.
                                            item.setAddress(geocoderMetaData.get("text").getAsString());
                                        }
                                    }
                                    JsonObject point = geoObject.getAsJsonObject("Point");
                                    String pos;
                                    if(point!=null){
                                        pos = point.get("pos").getAsString();
                                        if(pos!=null){
                                            String lat ="";
                                            String lon = "";
                                            boolean isFirstSegment = true;
                                            // Characters before the first space go to lon, and all
                                            // non-space characters after it go to lat. For
                                            // example, "37.61 55.75" gives lon "37.61" and lat
                                            // "55.75". Any further space-separated parts are
                                            // appended to lat as well.
                                            for(int h=0; h< pos.length(); h++){
                                                char c = pos.charAt(h);
                                                if(c == ' '){
                                                    isFirstSegment = false;
                                                } else {
                                                    if(isFirstSegment) {
                                                        lon += c;
                                                    } else {
                                                        lat+=c;
                                                    }
                                                }
                                            }
                                            Log.d(LOG_TAG, "longitudeString= " + lon);
                                            Log.d(LOG_TAG, "latitudeString= " + lat);

                                            double latitude=0, longitude=0;
                                            // A part that does not parse leaves its coordinate at
                                            // 0, and that value is still passed to the map check
                                            // below.
                                            try {
                                                latitude = Double.parseDouble(lat);
                                            } catch (NumberFormatException e){}
                                            try {
                                                longitude = Double.parseDouble(lon);
                                            } catch (NumberFormatException e){}
                                            // Continue skips adding the item, so objects outside
                                            // the map are left out of the result entirely.
                                            if(!MapHelper.isPointInMap(latitude,longitude)){
                                                continue;
                                            }
                                            item.setLatitude(latitude);
                                            item.setLongitude(longitude);
                                        }
                                    }
                                    // Reached for accepted points and for objects that have no
                                    // Point, so an address can arrive without coordinates.
                                    addressItems.add(item);
                                }
                            }
                        }
                    }
                }
                }
            }
            // When featureMember is missing, the list built before parsing is returned empty.
            return addressItems;
        } else return null;
    }
}
