/*
 * Lists history entries from a SparseArray of maps, showing each entry's "name", and shows one
 * placeholder row when the array is empty.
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

public class HistoryAdapter extends BaseAdapter {
    private Context context;
    /**
     * Positions are looked up by key through get(i), so keys must be 0 to size()-1.
     */
    private SparseArray<HashMap<String, String>> historyItems;
    private TextView titleView;

    public HistoryAdapter(Context context, SparseArray<HashMap<String, String>> items) {
        this.context = context;
        this.historyItems = items;
    }


    @Override
    public int getCount() {
        // An empty array reports one row so that getView can return the empty_view placeholder
        // instead of nothing.
        if (historyItems.size() == 0){
            return 1;
        }
        return historyItems.size();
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

        if (historyItems.size() == 0){
            return inflater.inflate(R.layout.empty_view, viewGroup, false);
        }

        if (view == null){
            view = inflater.inflate(R.layout.history_fragment, viewGroup, false);
        }

        titleView = (TextView) view.findViewById(R.id.history_fragment_title);

        // A recycled row is reused when one is passed in, and its title is only replaced when the
        // entry has a non-null name.
        Object title = historyItems.get(i).get("name");
        if (title != null){
            titleView.setText(title.toString());
        }
        return view;
    }
}
