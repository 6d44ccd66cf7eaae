/*
 * Shows one picture, loaded with Picasso from the "pic_url" argument through Settings.url, under a
 * "Photo: " credit. The owner part of the credit is underlined, and tapping it opens a
 * PhotoInfoDialog with the owner, license and original values. Arguments must be set before the
 * view is created, since getArguments() is used without a null check.
 */
package com.beldario.appid903.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid903.R;
import com.beldario.appid903.helper.Settings;
import com.squareup.picasso.Picasso;

public class PicFragment extends android.support.v4.app.Fragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Bundle b = getArguments();
        // A null or empty url skips loading, so the image view keeps whatever the layout gives it.
        String url = b.getString("pic_url");
        final String owner = b.getString("owner");
        final String license = b.getString("license");
        final String original = b.getString("original");
        View root = inflater.inflate(R.layout.pic_fragment, container, false);
        ImageView image = root.findViewById(R.id.pic_fragment_iv);
        if(url != null && !url.isEmpty()) {
            Picasso.with(getActivity()).load(Settings.url(url)).into(image);
        }
        TextView owner_tv = root.findViewById(R.id.pic_fragment_owner);
        // If the layout has no credit view, no credit or dialog is shown.
        if(owner_tv != null) {
            String not_from = "Photo: " + owner;
            SpannableString content = new SpannableString(not_from);
            // Offset 7 is the length of "Photo: ", so only the owner part is underlined. A null
            // owner appears as "null".
            content.setSpan(new UnderlineSpan(), 7, content.length(), 0);
            owner_tv.setText(content);
            owner_tv.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    com.beldario.appid903.views.PhotoInfoDialog info = new com.beldario.appid903.views.PhotoInfoDialog(getContext(), owner, license, original);
                    info.show();
                }
            });
        }
        return root;
    }
}
