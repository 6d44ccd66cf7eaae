/*
 * Rating prompt with five rows, each a localized label followed by one to five copies of an emoji,
 * and a later button tinted with the "titleColor" argument. The host activity must be a
 * ShareListener, cast in onAttach, and every click is forwarded to it. Nothing is stored besides
 * the listener.
 */
package com.beldario.appid903.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid903.R;
import com.beldario.appid903.callbacks.ShareListener;

/**
 * Rating prompt with five choices; 3 to 5 send the package name to the listener, 1 and 2 call
 * sendFeedback, and later calls closeRatePrompt.
 */
public class SetMarkFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

    private ShareListener listener;

    /**
     * titleColor goes to setTextColor as a packed ARGB int.
     */
    public static SetMarkFragment newInstance(int titleColor) {
        SetMarkFragment f = new SetMarkFragment();
        Bundle args = new Bundle();
        args.putInt("titleColor", titleColor);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        Log.d("SetMarkFragment", "onAttach");
        super.onAttach(context);
        try {
            // A host that is not a ShareListener fails to attach with a ClassCastException.
            listener = (ShareListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnGuideManager");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.set_mark, container, false);
        Bundle args = getArguments();
        // Without arguments the color stays 0, which is fully transparent as ARGB, so the later
        // button's text would not be visible.
        int titleColor = 0;
        if(args != null) {
            titleColor = args.getInt("titleColor");
        }
        Button later = root.findViewById(R.id.set_mark_later);
        later.setOnClickListener(this);
        later.setTextColor(titleColor);
        TextView bad = root.findViewById(R.id.set_mark_1);
        bad.setOnClickListener(this);
        String str = getString(R.string.stars_1);
        String emodji = "";
        // Row n gets n copies of its code point. Character.toChars turns a supplementary code
        // point into a surrogate pair, so each copy adds two chars.
        for(int i = 0; i < 1; i++) {
            emodji += new String(Character.toChars(0x1F620));
        }
        bad.setText(str + " " + emodji);
        TextView middle = root.findViewById(R.id.set_mark_2);
        middle.setOnClickListener(this);
        str = getString(R.string.stars_2);
        emodji = "";
        for(int i = 0; i < 2; i++) {
            emodji += new String(Character.toChars(0x1F632));
        }
        middle.setText(str + " " + emodji);
        TextView fine = root.findViewById(R.id.set_mark_3);
        fine.setOnClickListener(this);
        str = getString(R.string.stars_3);
        emodji = "";
        for(int i = 0; i < 3; i++) {
            emodji += new String(Character.toChars(0x1F61E));
        }
        fine.setText(str + " " + emodji);
        TextView good = root.findViewById(R.id.set_mark_4);
        good.setOnClickListener(this);
        str = getString(R.string.stars_4);
        emodji = "";
        for(int i = 0; i < 4; i++) {
            emodji +=  new String(Character.toChars(0x1F60A));
        }
        good.setText(str + " " +  emodji);
        TextView great = root.findViewById(R.id.set_mark_5);
        great.setOnClickListener(this);
        str = getString(R.string.stars_5);
        emodji = "";
        for(int i = 0; i < 5; i++) {
            emodji += new String(Character.toChars(0x1F60D));
        }
        great.setText(str + " " + emodji);
        return root;
    }

    @Override
    public void onClick(View view) {
        // Ratings 3 to 5 pass the app's package name to rateInStore.
        if(view.getId() == R.id.set_mark_5 || view.getId() == R.id.set_mark_4 ||
                view.getId() == R.id.set_mark_3) {
            String appPackageName = getContext().getPackageName();
            listener.rateInStore(appPackageName);
        }
        // The checks are separate ifs, but each view id matches only one of them, so one click
        // makes exactly one listener call.
        if(view.getId() == R.id.set_mark_2 || view.getId() == R.id.set_mark_1) {
            listener.sendFeedback();
        }
        // Later only closes the prompt, without rating or feedback.
        if(view.getId() == R.id.set_mark_later) {
            listener.closeRatePrompt();
        }
    }
}
