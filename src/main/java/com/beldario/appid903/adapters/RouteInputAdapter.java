/*
 * Supplies a fixed three-row RecyclerView list of route start choices: current location, search
 * and favorite. Titles are resolved from string resources once in the constructor, and bindHolder
 * pairs each position with its title and a matching icon. onCreateViewHolder and onBindViewHolder
 * only delegate to the public inflateHolder and bindHolder.
 */
package com.beldario.appid903.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid903.R;

public class RouteInputAdapter extends RecyclerView.Adapter<RouteInputAdapter.RouteInputViewHolder> {
    private Context context;
    /**
     * Fixed order: index 0 my location, 1 search, 2 favorite; bindHolder's switch relies on the
     * same order, and the length sets getItemCount.
     */
    private String[] titles;

    @Override
    public RouteInputViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RouteInputViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    public RouteInputAdapter(Context context) {
        this.context = context;
        titles = new String[]{
                context.getString(R.string.routing_my_location),
                context.getString(R.string.default_search),
                context.getString(R.string.default_favorite)};
    }

    public RouteInputAdapter.RouteInputViewHolder inflateHolder(ViewGroup parent, int viewType) {
        // Inflates from the parent's context; viewType is unused since every row shares one
        // layout.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.route_input_adapter, parent, false);
        return new RouteInputAdapter.RouteInputViewHolder(view);
    }

    public void bindHolder(RouteInputAdapter.RouteInputViewHolder holder, int position) {
        holder.titleView.setText(titles[position]);
        // Positions only range from 0 to 2 because getItemCount returns the three-element array
        // length.
        switch (position){
            case 0: holder.iconView.setImageResource(R.drawable.ic_my_location_black_24dp); break;
            case 1: holder.iconView.setImageResource(R.drawable.ic_search_black_24dp); break;
            case 2: holder.iconView.setImageResource(R.drawable.ic_favorite_black_24dp); break;
        }
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    /**
     * Caches the title and icon views once per row so binding does not search the view hierarchy
     * again.
     */
    public static class RouteInputViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView iconView;

        public RouteInputViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.route_input_adapter_tv);
            iconView = (ImageView) itemView.findViewById(R.id.route_input_adapter_iv);
        }
    }
}
