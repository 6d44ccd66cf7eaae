/*
 * One page of the premium feature carousel; the "position" argument, such as the index
 * ProFragment's pager adapter sets, picks an icon and title. Positions 0 to 3 show landmark
 * articles, offline routing, offline address search and no ads. Any other value leaves the
 * layout's defaults. The state callbacks only add debug logging.
 */
package com.beldario.appid903.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid903.R;
import com.beldario.appid903.helper.LogUtils;

public class PremiumFragment extends Fragment {

    private ImageView imageView;
    private TextView titleView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.premium_fragment, container, false);
        imageView = root.findViewById(R.id.premium_fragment_iv);
        titleView = root.findViewById(R.id.premium_fragment_tv);
        // getArguments() must not be null here; a fragment created without a bundle fails on this
        // line.
        int position = getArguments().getInt("position");
        // Each branch sets both views together, so icon and title always come from the same
        // position.
        if(position == 0) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_account_balance_black_24dp));
            titleView.setText(getString(R.string.many_articles_about_landmarks_with_photos));
        } else
        if(position == 1) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_directions_black_24dp));
            titleView.setText(getString(R.string.offline_routing));
        } else
        if(position == 2) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_search_black_24dp));
            titleView.setText(getString(R.string.offline_address_search));
        } else
        if(position == 3) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_mood_black_24dp));
            titleView.setText(getString(R.string.no_ads));
        }
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Calling super keeps the framework's own state saving; the override adds only a log line.
        super.onSaveInstanceState(outState);
        LogUtils.debug("PremiumFragment", "onSaveInstanceState");
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // As with saving, super restores view state and the override only logs.
        super.onViewStateRestored(savedInstanceState);
        LogUtils.debug("PremiumFragment", "onViewStateRestored");
    }
}
