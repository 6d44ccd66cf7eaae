package com.beldario.appid903.start;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.beldario.appid903.helper.Settings;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.aa;
import okhttp3.v;
import okhttp3.y;

import org.json.simple.parser.ParseException;

/**
 * Loads the main menu JSON from the network, falling back to stored data and then to assets,
 * before calling onMainJsonReady.
 */
public class StartJsonActivity extends StartAssetsActivity {

    private MainJsonHelper jsonLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        jsonLoader = new MainJsonHelper(this, preferences, appId);
    }

    protected void loadMainMenu() {
        Log.d("StartJsonActivity", "loadMainMenu");
        if (savedHash.equals("")) {
            firebaseUtil.logEvent("start_loadMainMenu", new Bundle());
        } else {
            firebaseUtil.logEvent("start_old_loadMainMenu", new Bundle());
        }
        String centerMenuUrl = new Settings().getCenterMenuUrl(appId);
        Log.d("StartJsonActivity", "jsonUrl: " + centerMenuUrl);
        new AsyncTask<String, Void, Object>() {

            @Override
            protected Object doInBackground(final String... urls) {
                return fetchJson(urls);
            }

            protected Object fetchJson(final String... urls) {
                // Connect, read and write timeouts are each 10 s, which bounds how long startup
                // can wait for the menu.
                final v client = new v.a_2()
                    .a(10L, TimeUnit.SECONDS)
                    .b(10L, TimeUnit.SECONDS)
                    .c(10L, TimeUnit.SECONDS)
                    .a();
                try {
                    y request = new y.a_2()
                        .a(urls[0])
                        .a();
                    aa response = client.a(request).a();

                    if (response.c()) {
                        String jsonData = response.f().e();
                        return new org.json.simple.parser.b_2().a(jsonData);
                    } else {
                        Log.e("StartJsonActivity", "Response is NOT successful");
                        return null;
                    }
                } catch (IOException e) {
                    Log.e("StartJsonActivity", "" + e);
                    return null;
                } catch (ParseException e) {
                    Log.e("StartJsonActivity", "" + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final Object o) {
                Log.d("StartJsonActivity", "onPostExecute");
                Object obj = o;
                // A null result covers network failure, a non-success HTTP status and a parse
                // error; all of them set noInternet, so no database download is attempted later.
                if (obj == null) {
                    Log.d("StartJsonActivity", "No main json in web, try getting from asset");
                    noInternet = true;
                    // A stored server build date means an earlier launch already got data, so
                    // onMainJsonReady runs without setting obj.
                    if (copyDb()) {
                        Log.d("StartJsonActivity", "Json inside");
                        onMainJsonReady();
                        return;
                    } else {
                        Log.d("StartJsonActivity", "No json inside");
                        obj = jsonLoader.readJsonFromAssets();
                        if (obj == null) {
                            Log.d("StartJsonActivity", "obj == null");
                            // If checkFatalError returns without throwing, the code goes on to
                            // save and use a null obj; checkDbUpdate then finishes the launch.
                            checkFatalError();
                        }
                    }
                }
                Log.d("StartJsonActivity", "Got json from network");
                StartJsonActivity.this.obj = (org.json.simple.c) obj;
                jsonLoader.saveServerJson(StartJsonActivity.this.obj);
                onMainJsonReady();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, centerMenuUrl);
    }

    /**
     * The return value only means that a non-empty server build date is stored; nothing is copied.
     */
    private boolean copyDb() {
        return !preferences.loadStringPreferences("db_build_date_server_" + appId).isEmpty();
    }
}
