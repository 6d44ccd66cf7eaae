/*
 * Turns an action keyword into an Intent and starts it from the constructor, so creating the
 * object is the whole call. Each recognised "where" value builds a view, call, mail or in-app
 * activity intent. "email" opens its own chooser and returns early. Any other built intent starts
 * only if some activity resolves it, and it carries "url" and "title" extras from data and title.
 * When no intent was built and the keyword is not "search", a dialog asks the user to update the
 * app.
 */
package com.beldario.appid903.helper;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.beldario.appid903.R;
import com.beldario.appid903.binder_module.NewBindActivity;
import com.beldario.appid903.binder_module.RegionBindActivity;
import com.beldario.appid903.preferences.SettingsActivity;

import java.util.Locale;

public class IntentChooser {
    final String LOG_TAG = "IntentChooser";

    public IntentChooser(Context context, String where, String data, String title) {
        Intent intent = null;

        Log.d(LOG_TAG, where);
        // data is null-checked only here and in "site"; the other branches use it as given.
        if (where.equals("link") && data != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
        }

        if (where.equals("add_company")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://partner.example/client/reg"));
        }

        if (where.equals("apps_relations")) {
            intent = new Intent(context, NewBindActivity.class);
        }

        if (where.equals("easy_apps_relations")) {
            intent = new Intent(context, RegionBindActivity.class);
        }

        if (where.equals("settings")) {
            intent = new Intent(context, SettingsActivity.class);
        }

        if (where.equals("review")) {
            // Opens the store listing for this app's own package; "link_to_single_guide" below
            // does the same for the package name passed in data.
            String packageName = context.getPackageName();
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        }

        if (where.equals("link_to_single_guide")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + data));
        }


        if (where.equals("contact_us")) {
            // A mail draft addressed to data, with a subject localised only for Russian.
            intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", data, null));
            if (Locale.getDefault().getLanguage().equals("ru")) {
                intent.putExtra(Intent.EXTRA_SUBJECT, "Вопрос по гиду");
            } else {
                intent.putExtra(Intent.EXTRA_SUBJECT, "Title");
            }
        }

        if (where.equals("call")) {
            // ACTION_CALL dials without confirmation and needs the CALL_PHONE permission; the
            // number is the saved "telephone" preference.
            intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + new MyPreferencesManager(context).loadStringPreferences("telephone")));
            Log.d(LOG_TAG, "Звоноим по номеру: " + new MyPreferencesManager(context).loadStringPreferences("telephone"));
        }

        if (where.equals("tel")) {
            intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + data));
        }

        if (where.equals("email")) {
            // This path skips the resolve check and the extras; createChooser lets the user pick a
            // mail app, and the second setType replaces the first.
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("plain/text");
            send.putExtra(Intent.EXTRA_EMAIL, new String[]{data});
            send.putExtra(Intent.EXTRA_SUBJECT, "Вопрос отправлен из мобильного приложения");
            send.setType("message/rfc822");
            context.startActivity(Intent.createChooser(send, "Отправка письма..."));

            return;
        }

        if (where.equals("site")) {
            Uri url = null;
            try {
                // A parse failure leaves url null, so no intent is built and the update dialog
                // appears.
                url = Uri.parse(data);
            } catch (Exception ignored) {
            }

            if (url != null) {
                intent = new Intent(Intent.ACTION_VIEW, url);
            }

        }

        // An intent that nothing resolves is dropped silently; the update dialog appears only when
        // no intent was built at all.
        if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {

            if (data != null) {
                // These extras go on every intent, external ones included, and are read by the
                // in-app activities.
                intent.putExtra("url", data);
            }

            if (title != null) {
                intent.putExtra("title", title);
            }

            try {
                Log.d(LOG_TAG, "Start Activity");
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.d(LOG_TAG, "ActivityNotFoundException");
            }

        }

        // неизвестное действие: просим обновить приложение
        if (intent == null && !where.equals("search")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.start_update_requited));
            builder.setPositiveButton(context.getResources().getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            builder.show();
        }

    }
}
