/*
 * Renders search results, each a map of string fields, as rows with an icon, a title and, when the
 * user's position is known, a rounded distance. The icon tells history entries, plain places and
 * map-layer results apart. The title falls back from name to address to raw coordinates, and the
 * distance unit follows the default locale's country.
 */
package com.beldario.appid903.adapters;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid903.R;

import java.util.HashMap;
import java.util.Locale;

public class SearchResultAdapter extends BaseAdapter {
    private Context context;
    /**
     * Read with get(i), a key lookup, so keys must be 0 to size()-1; each map is expected to hold
     * map_id, name, address, latitude, longitude and is_history.
     */
    private SparseArray<HashMap<String, String>> items;
    /**
     * Null turns off the distance text.
     */
    private android.location.Location userLocation = null;

    public SearchResultAdapter(Context context, SparseArray<HashMap<String, String>> items, android.location.Location userLocation) {
        this.context = context;
        this.items = items;
        this.userLocation = userLocation;
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Log.d("SearchAdapter", "getView = " + String.valueOf(i));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (view == null) {
            view = inflater.inflate(R.layout.action_bar_search, viewGroup, false);
        }
        TextView titleView = (TextView) view.findViewById(R.id.action_bar_search_tv);
        ImageView iconView = (ImageView) view.findViewById(R.id.action_bar_search_icon);

        HashMap<String, String> item = items.get(i);
        String poiId = item.get("map_id");
        String title = item.get("name");
        String address = item.get("address");
        String lat_s = item.get("latitude");
        String lng_s = item.get("longitude");

        // The history test comes first, so a history entry gets the history icon whatever its
        // map_id; otherwise an empty map_id means a plain place and any other value a layer item.
        if (item.get("is_history").equals("1")) {
            iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_history_grey600_24dp));
        } else if (poiId.equals("")) {
            iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_place_grey600_24dp));
        } else {
            iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_layers_grey600_24dp));
        }

        // Example: name "" and address "" with latitude "51.5" and longitude "-0.1" shows
        // "51.5,-0.1".
        if (! title.equals("")) {
            titleView.setText(title);
        } else if (! address.equals("")) {
            titleView.setText(address);
        } else {
            titleView.setText(lat_s + "," + lng_s);
        }

        if (userLocation != null) {
            // A missing or unparseable coordinate stays 0.
            double lat = 0;
            double lng = 0;
            if (lat_s != null) {
                try {
                    lat = Double.parseDouble(lat_s);
                } catch (NumberFormatException ignored) {}
            }
            if (lng_s != null) {
                try {
                    lng = Double.parseDouble(lng_s);
                } catch (NumberFormatException ignored) {}
            }
            TextView distance = (TextView) view.findViewById(R.id.action_bar_search_dis);
            // A temporary Location holding the result's coordinates, used only so distanceTo can
            // compute metres.
            android.location.Location resultLocation = new android.location.Location("");
            resultLocation.setLatitude(lat);
            resultLocation.setLongitude(lng);
            float distanceMeters = userLocation.distanceTo(resultLocation);
            double distanceKm = distanceMeters / 1000;
            // US and GB locales get miles. Example: 4828 m is 4.828 km, or 3.0 miles shown as "3";
            // elsewhere the same distance shows "5", since %.0f rounds.
            if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")) {
                double distanceMiles = distanceKm / 1.609344;
                distance.setText(String.format("%.0f", (float) distanceMiles) + " " + context.getString(R.string.default_mills));
            } else {
                distance.setText(String.format("%.0f", (float) distanceKm) + " " + context.getString(R.string.default_kilometers));
            }
        }

        return view;
    }
}
