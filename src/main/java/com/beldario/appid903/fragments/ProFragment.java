/*
 * Premium upsell screen with a title, a four-page ViewPager of PremiumFragment pages, a buy button
 * labelled with the price from Prefs, and a cancel button. The "position" argument from
 * newInstance is used twice: onResume scrolls the pager to it, and a buy click passes it to the
 * host's showStep. The host activity, cast to NavigationListener in onAttach, receives the buy and
 * cancel actions. On phones in landscape the title is hidden.
 */
package com.beldario.appid903.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid903.R;
import com.beldario.appid903.helper.LogUtils;
import com.beldario.appid903.helper.Prefs;
import com.beldario.appid903.callbacks.NavigationListener;

import io.reactivex.disposables.CompositeDisposable;

public class ProFragment extends android.support.v4.app.Fragment implements
        View.OnClickListener {

    /**
     * Assigned only in onAttach; the click handler still checks it for null before use.
     */
    private NavigationListener listener;
    private ViewPager pager;
    /**
     * Disposed in onDestroy. After disposal, a CompositeDisposable disposes anything added to it
     * at once.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    public static ProFragment newInstance(int position) {
        ProFragment fragment = new ProFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        LogUtils.debug("ProFragment", "onAttach");
        super.onAttach(context);
        try {
            // The host activity must implement NavigationListener, or attaching fails with a
            // ClassCastException.
            listener = (NavigationListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnInfoWindow");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.debug("ProFragment", "onCreateView");
        View root = inflater.inflate(R.layout.premium, container, false);
        TextView title = root.findViewById(R.id.premium_title);
        title.setText(String.format("%s PRO", getString(R.string.app_name)));
        // Only non-tablets in landscape lose the title; tablets keep it in both orientations.
        if(!getResources().getBoolean(R.bool.isTablet)) {
            if(!isPortrait()) {
                title.setVisibility(View.GONE);
            }
        }
        pager = (ViewPager) root.findViewById(R.id.premium_view_pager);
        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than to the activity's.
        PremiumPagerAdapter adapter = new PremiumPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        Button buy = root.findViewById(R.id.premium_buy);
        buy.setText(String.format("%s (%s)", getString(R.string.buy), Prefs.getPrice()));
        buy.setOnClickListener(this);
        Button cancel = root.findViewById(R.id.premium_cancel);
        cancel.setOnClickListener(this);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle args = getArguments();
        int position = args.getInt("position");
        LogUtils.debug("ProFragment", "position: " + position);
        // Runs on every resume, so returning to the screen jumps back to the argument's page even
        // after the user swiped elsewhere.
        pager.setCurrentItem(position);
    }

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Builds a fresh PremiumFragment for each page, with the page index as its "position". The
     * count of 4 matches the four cases PremiumFragment handles.
     */
    private class PremiumPagerAdapter extends FragmentStatePagerAdapter {

        public PremiumPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            PremiumFragment fragment = new PremiumFragment();
            Bundle b = new Bundle();
            b.putInt("position", position);
            fragment.setArguments(b);
            return fragment;
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages carry no titles; an empty string stands for each one.
            return "";
        }

        @Override
        public Parcelable saveState() {
            // An empty Bundle here, plus an empty restoreState, means no page state is kept, so
            // after recreation pages are rebuilt through getItem.
            return new Bundle();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if(id == R.id.premium_buy) {
            if(listener != null) {
                // Sends the page the screen opened on, not the visible one. Opened at 2 and swiped
                // to 0, a buy click still sends 2.
                int position = getArguments().getInt("position");
                LogUtils.debug("ProFragment", "buy position: " + position);
                listener.showStep(position);
            }
        } else if(id == R.id.premium_cancel) {
            if(listener != null) {
                // Cancel is handed to the host's hideVoiceAlert; nothing else happens here.
                listener.hideVoiceAlert();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }
}
