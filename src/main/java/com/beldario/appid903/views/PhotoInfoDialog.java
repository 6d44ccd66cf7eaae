/*
 * The constructor inflates the licence layout and fills the author and licence lines through
 * formatted strings. It adds the link line only when the original URL is non-empty, and sets an OK
 * button with no listener, which just closes the dialog. setHtml gives each line a
 * LinkMovementMethod so its links respond to taps.
 */
package com.beldario.appid903.views;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.beldario.appid903.R;

/**
 * Dialog with a photo's author, its licence and a link to the original picture. Author and
 * licence may hold HTML links.
 */
public class PhotoInfoDialog extends AlertDialog {

    public PhotoInfoDialog(Context context, String owner, String license, String original) {
        super(context);
        View layout = View.inflate(context, R.layout.license_imageview_alert, null);
        // A null owner or licence becomes "", so the format string shows an empty value instead of
        // "null".
        setHtml(layout, R.id.license_imageview_alert_author, context.getString(R.string.photo_info_author, nonNull(owner)));
        setHtml(layout, R.id.license_imageview_alert_license, context.getString(R.string.photo_info_license, nonNull(license)));
        // Without a URL, the link view keeps its text from the layout.
        if (original != null && !original.isEmpty()) {
            setHtml(layout, R.id.license_imageview_alert_link,
                    "<a href=\"" + original + "\">" + context.getString(R.string.photo_info_original) + "</a>");
        }
        setView(layout);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (OnClickListener) null);
    }

    private static String nonNull(String text) {
        return text == null ? "" : text;
    }

    private static void setHtml(View layout, int id, String html) {
        TextView textView = (TextView) layout.findViewById(id);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(Html.fromHtml(html));
    }
}
