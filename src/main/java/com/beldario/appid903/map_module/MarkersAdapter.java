/*
 * Feeds a ListView from an array of MarkersSorted entries. An entry with a null item map becomes a
 * native ad view. Any other entry becomes a marker row showing the name, icon, distance, name of
 * its map, description and a favorite star. The constructor reads the route table and the favorite
 * count once and uses them to set up the optional circle views. The same views and route flag are
 * handed to FavoriteHelper with each star's click handler. Map names are looked up by map id in
 * the map list table and kept in itemTypes. Tapping a row inside FavoriteListActivity returns the
 * marker to the caller.
 */
package com.beldario.appid903.map_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid903.R;
import com.beldario.appid903.ads.NativeAdFactory;
import com.beldario.appid903.j.ColorsManager;
import com.beldario.appid903.database.MapList;
import com.beldario.appid903.database.RouteTable;
import com.beldario.appid903.helper.FlurryUtil;
import com.beldario.appid903.helper.Settings;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Locale;

public class MarkersAdapter extends BaseAdapter {

    Context context;
    MarkersSorted[] array;
    int mainColor;

    CircleView circleView;
    CircleSmallView circleSmallView;
    SparseArray<HashMap<String, String>> routes;
    /**
     * Becomes true only when the route table exists and has at least one row.
     */
    boolean isUserHaveRoutes = false;

    /**
     * Cache from map id to map name, filled by getTypeByMapId.
     */
    HashMap<String, String> itemTypes = new HashMap<>();


    NativeAdFactory nativeAdsHelper;

    FavoriteHelper favoriteHelper;


    public MarkersAdapter(Context context, MarkersSorted[] markersSortedArray,
                          CircleView circleView, CircleSmallView circleSmallView) {
        this.context = context;
        array = markersSortedArray;

        ColorsManager colorsManager = new ColorsManager(context);
        mainColor = colorsManager.getTitleColor();

        this.circleView = circleView;
        this.circleSmallView = circleSmallView;

        RouteTable routeTable = new RouteTable(context);
        if (routeTable.isTableExists()) {
            routes = routeTable.select(new String[]{"id", "name"}, "id ASC");

            if (routes.size() > 0) {
                isUserHaveRoutes = true;
            }
        }
        routeTable.closeDatabase();

        favoriteHelper = new FavoriteHelper(context);

        int favoriteCount = favoriteHelper.getFavoriteCount();
        // The big circle shows the favorite count and starts vibrating when the count is 0.
        if (circleView != null) {
            circleView.setCircleText(favoriteCount + "");
            if (favoriteCount == 0) {
                circleView.startVibration();
            }
        }

        if (circleSmallView != null) {
            // The small circle appears only when there are favorites but no routes, for example 3
            // favorites and an empty route table.
            if (favoriteCount > 0 && !isUserHaveRoutes) {
                circleSmallView.showCircleWithAnimate();
            }
        }


        nativeAdsHelper = new NativeAdFactory(context);

        Log.d("MarkersAdapter", "array.length 1 = " + array.length);

    }

    @Override
    public int getCount() {
        return array.length;
    }

    @Override
    public Object getItem(int position) {
        // Rows are read straight from the array in getView, so getItem and getItemId return
        // placeholders.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A null item marks an ad slot rather than a marker.
        final HashMap<String, String> item = array[position].item;

        if (item == null) {
            View adView = null;
            try {
                adView = nativeAdsHelper.createView(inflater, parent);
            } catch (IllegalArgumentException e) {
                FlurryUtil.onError("ads", "getAdForList", e);
                // A failed ad is replaced by an empty TextView, so the list still gets a view for
                // that position.
                adView = new TextView(context);
            }
            return adView;
        }

        // The holder is filled again on every call and is never stored as the row's tag.
        ViewHolder holder = new ViewHolder();

        // an ad view, or the text view that stands in for a failed one, cannot be reused for a marker row
        if (convertView == null || convertView instanceof FrameLayout || convertView instanceof TextView) {
            convertView = inflater.inflate(R.layout.contacts_listview_item, parent, false);
        }

        holder.title = (TextView) convertView.findViewById(R.id.contacts_listview_title);
        holder.icon = (ImageView) convertView.findViewById(R.id.contacts_listview_icon);
        holder.distanceTv = (TextView) convertView.findViewById(R.id.contacts_listview_cite);
        holder.itemType = (TextView) convertView.findViewById(R.id.contacts_listview_type);
        holder.descriptionTv = (TextView) convertView.findViewById(R.id.markers_adapter_description);
        holder.favoriteButton = (ImageView) convertView.findViewById(R.id.contacts_listview_favorite_button);


        Object title = item.get("name");

        if (title != null) {
            holder.title.setText(title.toString());
        }

        String icon = item.get("icon_url");

        if (icon != null && !icon.equals("")) {
            holder.icon.setVisibility(View.VISIBLE);

            // Picasso shows the placeholder while loading and handles reuse of the recycled image
            // view.
            Picasso.with(context)
                    .load(Settings.url(icon))
                    .placeholder(R.drawable.ic_noimage_small)
                    .into(holder.icon);

        } else {
            holder.icon.setVisibility(View.GONE);
        }


        // A zero distance means no location was known; the distance text is then cleared, so a
        // recycled row does not keep the last text.
        if (array[position].distance != 0) {
            float distance = 0;

            // In US and GB locales kilometres are shown as miles: 10 km / 1.609344 shows as 6.21.
            if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")) {
                distance = (float)(array[position].distance / 1.609344);
            } else {
                distance = array[position].distance;
            }

            String citeStr = "";
            if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")) {
                // String.format uses the default locale, so the decimal separator follows it, for
                // example "6,21" in a comma locale.
                citeStr = String.format("%.2f", distance) + " " + context.getString(R.string.default_mills);
            } else {
                citeStr = String.format("%.2f", distance) + " " + context.getString(R.string.default_kilometers);
            }

            holder.distanceTv.setText(citeStr);
            holder.distanceTv.setTextColor(mainColor);
        } else {
            holder.distanceTv.setText("");
        }


        String mapId = item.get("map_id");
        // A null or empty map id gives an empty type text.
        String itemType = getTypeByMapId(mapId);

        holder.itemType.setText(itemType);



        String description = item.get("description");
        // The description view is hidden when the text is missing, so a recycled row does not show
        // an old one.
        if (description == null || description.equals("")) {
            holder.descriptionTv.setVisibility(View.GONE);
        } else {
            holder.descriptionTv.setVisibility(View.VISIBLE);
            holder.descriptionTv.setText(description);
        }



        String poiId = item.get("server_id");
         /*Favorite*/ {


             // The star is filled when this server id is already among the favorites, and outlined
             // otherwise.
             if (favoriteHelper.checkObjectIdInDBFast(poiId)) {
                 Picasso.with(context).load(R.drawable.ic_star_black_36dp).into(holder.favoriteButton);
                } else {
                 Picasso.with(context).load(R.drawable.ic_star_border_black_36dp).into(holder.favoriteButton);
             }

            // The click handler receives the same circle views and route flag the constructor
            // used.
            favoriteHelper.setOnClickListenerFromMarkers(holder.favoriteButton, item,
                     circleView, circleSmallView, isUserHaveRoutes);
        }

        // A new listener is set on each bind, replacing the one left on a recycled row.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               open(item);
            }
        });

        return convertView;
    }

    private String getTypeByMapId(String mapId) {
        String itemType = "";

        if (mapId == null || mapId.equals("")) {

        } else {
            itemType = itemTypes.get(mapId);
            // On a cache miss the map list table is queried with the database file that Settings
            // names for this adapter.
            if (itemType == null || itemType.equals("")) {
                Settings settings = new Settings();
                MapList mapListTable = new MapList(context, settings.getDbFileName(context, "MarkersAdapter"));
                if (mapListTable.isTableExists()) {
                    String querySelection = "map_id=?";
                    String[] columns = new String[]{"map_name"};
                    SparseArray<HashMap<String, String>> sparseArray =
                            mapListTable.select(columns, querySelection, new String[]{mapId}, null, null, null, null);

                    if (sparseArray != null && sparseArray.size() > 0) {
                        HashMap<String, String> hashMap = sparseArray.get(0);
                        itemType = hashMap.get("map_name");

                        // Only names that are found get cached, so an unknown map id queries the
                        // database again on every bind.
                        itemTypes.put(mapId, itemType);
                    }
                }
                // The table is closed after each miss, even when it does not exist.
                mapListTable.closeDatabase();
            }
        }

        return itemType;
    }

    static class ViewHolder {
        TextView title;
        ImageView icon;
        TextView distanceTv;
        ImageView favoriteButton;
        TextView itemType;
        TextView descriptionTv;
    }



    private void open(HashMap<String, String> item){

        // The context is cast to Activity, which throws ClassCastException if it is not one.
        Activity activity = (Activity) context;

        // Only inside FavoriteListActivity does a tap do anything. The coordinates are parsed back
        // to doubles and sent with the name and server id as the result before the screen
        // finishes.
        if (activity instanceof FavoriteListActivity) {
            Intent data = new Intent();
            data.putExtra("latitude", Double.valueOf(item.get("latitude")));
            data.putExtra("longitude", Double.valueOf(item.get("longitude")));
            data.putExtra("name", item.get("name"));
            data.putExtra("search_server_id", item.get("server_id"));
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }

    }
}
