/*
 * Shows an update prompt whose base context is wrapped with the user's saved language. Opening the
 * screen logs an event, and its three buttons lead to three outcomes. Update logs Flurry and
 * Firebase events, saves a renew-clicked flag and opens the store; open restarts the splash flow;
 * close simply finishes.
 */
package com.beldario.appid903.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.beldario.appid903.R;
import com.beldario.appid903.helper.AllInOne;
import com.beldario.appid903.helper.FirebaseUtil;
import com.beldario.appid903.helper.FlurryUtil;
import com.beldario.appid903.helper.MyContextWrapper;
import com.beldario.appid903.helper.MyPreferencesManager;
import com.beldario.appid903.helper.Settings;

import java.util.HashMap;
import java.util.Map;

public class UpdateActivity extends AppCompatActivity {

    /**
     * The key under which a click on the update button is stored as true.
     */
    public static String RENEW_CLICKED_PREF = "renew_clicked_pref";
    private MyPreferencesManager preferences;

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so preferences is ready for the click handlers.
        // An empty saved language leaves the context unwrapped.
        preferences = new MyPreferencesManager(newBase);
        String lang = preferences.loadStringPreferences("user_lang_pref");
        if (!lang.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase, lang));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update);

        final FirebaseUtil firebaseUtil = new FirebaseUtil();
        firebaseUtil.logEvent("renew_activity", new Bundle());
        Button update = (Button) findViewById(R.id.update_button);
        update.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String app_id = new Settings().getAppId(UpdateActivity.this);
                // The app id is used as the Flurry parameter key, and passing null makes its value
                // "load".
                logFlurryEvent("renew_to_alone", app_id, null);
                firebaseUtil.logEvent("renew_click", new Bundle());
                preferences.saveBooleanPreferences(RENEW_CLICKED_PREF, true);
                AllInOne.openInAppStore("notification");
            }
        });
        Button open = (Button) findViewById(R.id.update_open);
        open.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UpdateActivity.this, SplashActivity.class);
                UpdateActivity.this.startActivity(intent);
                // Finishing after starting the splash keeps this screen off the back stack.
                finish();
            }
        });

        Button close = (Button) findViewById(R.id.update_close);
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void logFlurryEvent(String event, String action, String value) {
        // A null or empty value is replaced with "load", so the map always holds one entry keyed
        // by the action.
        if (value == null || value.isEmpty()) {
            value = "load";
        }
        Map<String, String> eventParam = new HashMap<>();
        eventParam.put(action, value);
        FlurryUtil.logEvent(event, eventParam);
    }


}
