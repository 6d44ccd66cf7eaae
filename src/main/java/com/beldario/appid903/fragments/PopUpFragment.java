/*
 * Shows a single promotional pop-up picked at random. onAttach gathers the promo entries from
 * PromoHelper and appends a premium offer, then onCreateView shuffles that list and fills the
 * layout from its first entry. The checkbox stores a "don't show" preference, the close icon and
 * the action button both ask the host to close the pop-up, and the action button then opens a
 * store page, a chooser, a link or the premium page depending on the item's type. The host
 * activity must implement SettingsListener, which the fragment uses for closing and for the
 * premium page.
 */
package com.beldario.appid903.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid903.R;
import com.beldario.appid903.activities.AppConstants;
import com.beldario.appid903.ads.PromoHelper;
import com.beldario.appid903.callbacks.SettingsListener;
import com.beldario.appid903.helper.AllInOne;
import com.beldario.appid903.helper.FlurryUtil;
import com.beldario.appid903.helper.IntentChooser;
import com.beldario.appid903.helper.MyPreferencesManager;
import com.beldario.appid903.start.PopUpItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PopUpFragment extends Fragment {

    private SettingsListener guideManager;
    private MyPreferencesManager preferences;
    private PromoHelper actions;
    private ArrayList<PopUpItem> items = new ArrayList<PopUpItem>();

    public PopUpFragment() {
    }

    /**
     * The framework re-creates fragments through the empty public constructor, so the colour
     * travels in the arguments bundle under "titleColor" instead of a field.
     */
    public static PopUpFragment newInstance(int titleColor) {
        PopUpFragment pushFragment = new PopUpFragment();
        Bundle args = new Bundle();
        args.putInt("titleColor", titleColor);
        pushFragment.setArguments(args);
        return pushFragment;
    }

    @Override
    public void onAttach(Context activity) {
        Log.d("SinglePopUpFragment", "onAttach");
        super.onAttach(activity);

        // The host activity must implement SettingsListener; any other host fails here with a
        // ClassCastException at attach time.
        try {
            guideManager = (SettingsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnGuideManager");
        }

        preferences = new MyPreferencesManager(activity);
        actions = new PromoHelper();
        // The list is rebuilt on every attach from PromoHelper, and the premium entry is appended
        // with type 4, so the list has at least one entry by the time onCreateView runs.
        items = actions.getPromoItems(activity);

        String premiumDesc = activity.getString(R.string.buy_premium_q) + " " + activity.getString(R.string.you_get_no_ads_offline_search_offline_routing);
        PopUpItem item = new PopUpItem("Premium", premiumDesc, "premium", 4, R.drawable.icon, R.drawable.maps_no_bg, Color.parseColor("#1a6856"));
        items.add(item);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.new_pop_up, container, false);

        // Shuffling and then taking index 0 picks a random entry, and every new view shuffles
        // again. With three promo items plus premium, each has a one-in-four chance.
        Collections.shuffle(items);
        final PopUpItem item = items.get(0);

        FrameLayout bg = (FrameLayout) rootView.findViewById(R.id.new_popup_bg);
        bg.setBackgroundColor(item.bgColor);

        TextView text = (TextView) rootView.findViewById(R.id.new_popup_text);
        text.setText(item.text);
        ImageView icon = (ImageView) rootView.findViewById(R.id.new_popup_big_icon);
        icon.setImageResource(item.icon);

        CheckBox dontShow = (CheckBox) rootView.findViewById(R.id.new_popup_chk);
        dontShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes on every toggle, so unchecking the box stores false again rather than
                // leaving the earlier true.
                preferences.saveBooleanPreferences(AppConstants.popUpDontShowKey, isChecked);
            }
        });

        ImageView close = (ImageView) rootView.findViewById(R.id.new_popup_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guideManager.closePopUp(true);
            }
        });


        final Button button = (Button) rootView.findViewById(R.id.new_popup_button);

        // type 4 is the premium item added in onAttach
        if (item.type == 4) {
            button.setText(getString(R.string.buy));
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pop-up is closed and the item's target is logged under "click" before
                // dispatching on type: 0 opens the market, 5 the app store, 1 an intent chooser, 2
                // a link, and 4 the premium page with argument 3. Any other type only closes and
                // logs.
                guideManager.closePopUp(true);
                Map<String, String> click = new HashMap<String, String>();
                click.put("click", item.target);
                FlurryUtil.logEvent("pop up new", click);

                if (item.type == 0) {
                    actions.openInMarket(getContext(), item.target);
                } else if (item.type == 5) {
                    AllInOne.openInAppStore("pop_up");
                } else if (item.type == 1) {
                    new IntentChooser(getContext(), item.target, null, null);
                } else if (item.type == 2) {
                    actions.openLink(getContext(), item.target);
                } else if (item.type == 4) {
                    guideManager.showPremiumPage(3);
                }
            }
        });

        return rootView;
    }

}
