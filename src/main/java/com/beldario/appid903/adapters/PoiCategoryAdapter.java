/*
 * Adapts a SparseArray of category maps to a list, showing each category's name in the chosen
 * language, or a single placeholder row when there is no data.
 */
package com.beldario.appid903.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.appid903.R;

import java.util.HashMap;

public class PoiCategoryAdapter extends BaseAdapter {
    private Context context;
    /**
     * Read with get(i), which looks up by key, so keys must run from 0 to size()-1 for every
     * position to find a map.
     */
    private SparseArray<HashMap<String, String>> categories;
    private TextView titleView;
    private String language = "en";

    public PoiCategoryAdapter(Context context, SparseArray<HashMap<String, String>> categories, String language) {
        this.context = context;
        this.categories = categories;
        this.language = language;
    }


    @Override
    public int getCount() {
        // A null array still reports one row so getView can show the empty placeholder.
        if (categories == null) {
            return 1;
        }
        return categories.size();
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

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (categories == null) {
            return inflater.inflate(R.layout.empty_view, viewGroup, false);
        }

        if (view == null) {
            view = inflater.inflate(R.layout.search_poi_categories_item, viewGroup, false);
        }

        titleView = (TextView) view.findViewById(R.id.search_poi_categories_item_title);
        // The lookup key is built from the language passed to the constructor, so "fr" reads
        // "map_name_fr"; a null title leaves the text view untouched.
        Object title = categories.get(i).get("map_name_" + language);
        if (title != null) {
            titleView.setText(title.toString());
        }


        return view;
    }
}
