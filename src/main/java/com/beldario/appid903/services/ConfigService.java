/*
 * On each start, onHandleIntent runs on the IntentService worker thread. With a connection, it
 * fetches the centre menu URL for the current app id with OkHttp, parses the body with json-simple
 * and gives a JSON object to MainJsonHelper to save. onCreate first puts the service in the
 * foreground under notification id 3, which opens SplashActivity.
 */
package com.beldario.appid903.services;

import android.app.IntentService;
import android.content.Intent;

import com.beldario.appid903.activities.SplashActivity;
import com.beldario.appid903.helper.FlurryUtil;
import com.beldario.appid903.helper.Helper;
import com.beldario.appid903.helper.MyPreferencesManager;
import com.beldario.appid903.helper.NotificationHelper;
import com.beldario.appid903.helper.Settings;
import com.beldario.appid903.start.MainJsonHelper;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Refreshes the server's main JSON (getMainMenuV2) in the background and saves it through
 * MainJsonHelper: the cached copy and the preferences the screens read. Started on the first
 * launch, by the map screen and by the weekly alarm.
 */
public class ConfigService extends IntentService {

    public ConfigService() {
        super("ConfigService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        new NotificationHelper(this).startForeground(this, 3, new Intent(this, SplashActivity.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!new Helper(this).isInternetAvailable()) {
            // Offline, the start is dropped without a retry, and the saved JSON stays as it was.
            return;
        }
        String appId = new Settings().getAppId(this);
        try {
            Request request = new Request.Builder().url(Settings.getCenterMenuUrl(appId)).build();
            Response response = new OkHttpClient().newCall(request).execute();
            if (response.isSuccessful()) {
                Object json = new JSONParser().parse(response.body().string());
                // A top-level array or any other value is ignored, so only an object replaces the
                // saved copy.
                if (json instanceof JSONObject) {
                    new MainJsonHelper(this, new MyPreferencesManager(this), appId).saveServerJson((JSONObject) json);
                }
            }
            response.close();
        } catch (IOException | ParseException e) {
            // Network and parse errors are only reported, and the previous JSON remains in use.
            FlurryUtil.onError("ConfigService", "onHandleIntent", e);
        }
    }
}
