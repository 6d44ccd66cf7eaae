/*
 * Shows one page of an info window: the text from the "text" argument, two fixed attribution
 * links, and a button whose label and action depend on Prefs.isPremium(). newInstance packs the
 * text into the arguments. onCreateView must run before onClick, because showFullText uses the
 * views it stores. A premium click lifts the line limit on the text and hides the button. A
 * non-premium click asks the MarkerController given through setListener to switch to mode 0, and
 * shows an error Toast when no listener was set.
 */
package com.beldario.appid903.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid903.R;
import com.beldario.appid903.helper.LogUtils;
import com.beldario.appid903.helper.Prefs;
import com.beldario.appid903.callbacks.MarkerController;

public class InfoWindowPagerFragment extends android.support.v4.app.Fragment implements View.OnClickListener {
    private TextView text;
    private Button unblockButton;
    private MarkerController listener;

    /**
     * Keeps the text in the arguments bundle, which the framework restores when it recreates the
     * fragment, so onCreateView can read it back.
     */
    public static InfoWindowPagerFragment newInstance(String text) {
        LogUtils.debug("InfoWindowPagerFragment", "newInstance");
        InfoWindowPagerFragment f = new InfoWindowPagerFragment();
        Bundle args = new Bundle();
        args.putString("text", text);
        f.setArguments(args);
        return f;
    }

    /**
     * The listener is a plain field and is not kept in the arguments, so after recreation it stays
     * null until this is called again. A non-premium click in that state shows the error Toast.
     */
    public void setListener(MarkerController listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.debug("InfoWindowPagerFragment", "onCreateView");
        View root = inflater.inflate(R.layout.infowindow_fragment_pager, container, false);
        text = root.findViewById(R.id.infowindow_fragment_pager_tv);
        Bundle args = getArguments();
        if(args != null) {
            text.setText(args.getString("text"));
        }
        TextView licenseCrd1 = root.findViewById(R.id.infowindow_fragment_pager_license_1);
        TextView licenseCrd2 = root.findViewById(R.id.infowindow_fragment_pager_license_2);
        // LinkMovementMethod makes the anchors from Html.fromHtml respond to taps; without it the
        // links would render but not open.
        licenseCrd1.setMovementMethod(LinkMovementMethod.getInstance());
        licenseCrd1.setText(Html.fromHtml("<a href=\"https://www.wikipedia.org/\">Wikipedia</a>"));
        licenseCrd2.setMovementMethod(LinkMovementMethod.getInstance());
        licenseCrd2.setText(Html.fromHtml("<a href=\"http://creativecommons.org/licenses/by-sa/3.0/\">Creative Commons Attribution-Share Alike 3.0</a>"));
        unblockButton = root.findViewById(R.id.infowindow_fragment_pager_unblock);
        // The label is picked once, at view creation, while onClick checks Prefs.isPremium()
        // again. A status change in between therefore changes the action but not the label.
        if(Prefs.isPremium()) {
            unblockButton.setText(getString(R.string.bottom_sheet_more));
        } else {
            unblockButton.setText(getString(R.string.get_full_version));
        }
        unblockButton.setOnClickListener(this);

        return root;
    }

    private void showFullText() {
        // Integer.MAX_VALUE removes any maximum line count so the whole text shows. Hiding the
        // button stops the expand from being offered again.
        text.setMaxLines(Integer.MAX_VALUE);
        unblockButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.infowindow_fragment_pager_unblock) {
            if(Prefs.isPremium()) {
                showFullText();
            } else if(listener != null) {
                listener.setMode(0);
            } else {
                Toast.makeText(getContext(), "Error. Info window interface is null", Toast.LENGTH_LONG).show();
            }
        }
    }
}
