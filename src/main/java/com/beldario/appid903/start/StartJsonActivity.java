/*
 * Loads the main JSON menu for the app id from the center-menu URL and hands control to the
 * subclass through onMainJsonReady. loadMainMenu fetches and parses it on a thread-pool AsyncTask
 * with 10-second timeouts; onPostExecute, on the main thread, stores it in mainJson and saves it
 * through jsonLoader. When the fetch fails it sets noInternet and falls back first to data from an
 * earlier launch, then to a copy read from assets, and finally to checkFatalError.
 */
package com.beldario.appid903.start;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.beldario.appid903.helper.Settings;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public abstract class StartJsonActivity extends StartAssetsActivity {

    private MainJsonHelper jsonLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created after super.onCreate so that the inherited preferences and appId it receives are
        // already set up.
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
                // A new client is built for each call, with connect, read and write each capped at
                // 10 seconds.
                final OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10L, TimeUnit.SECONDS)
                    .readTimeout(10L, TimeUnit.SECONDS)
                    .writeTimeout(10L, TimeUnit.SECONDS)
                    .build();
                try {
                    Request request = new Request.Builder()
                        .url(urls[0])
                        .build();
                    Response response = client.newCall(request).execute();

                    if (response.isSuccessful()) {
                        // string() reads the whole body into memory before parsing.
                        String jsonData = response.body().string();
                        // The top level must be a JSON object, because onPostExecute casts the
                        // result to JSONObject.
                        return new JSONParser().parse(jsonData);
                    } else {
                        // A non-2xx status is closed and reported as null, the same as a network
                        // or parse failure, so onPostExecute cannot tell these apart.
                        Log.e("StartJsonActivity", "Response is NOT successful");
                        response.close();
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
                if (obj == null) {
                    Log.d("StartJsonActivity", "No main json in web, try getting from asset");
                    noInternet = true;
                    // A stored server build date means an earlier launch already got data, so
                    // onMainJsonReady runs without setting mainJson.
                    if (hasDbBuildDate()) {
                        Log.d("StartJsonActivity", "Json inside");
                        onMainJsonReady();
                        return;
                    } else {
                        Log.d("StartJsonActivity", "No json inside");
                        // Reached only on a first run without network, when no build date was
                        // saved.
                        obj = jsonLoader.readJsonFromAssets();
                        if (obj == null) {
                            Log.d("StartJsonActivity", "obj == null");
                            // If checkFatalError returns without throwing, execution continues
                            // below with obj still null, so mainJson ends up null.
                            checkFatalError();
                        }
                    }
                }
                Log.d("StartJsonActivity", "Got json from network");
                StartJsonActivity.this.mainJson = (JSONObject) obj;
                jsonLoader.saveServerJson(StartJsonActivity.this.mainJson);
                onMainJsonReady();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, centerMenuUrl);
    }

    /**
     * Called on the main thread once the main JSON is saved, or when an earlier launch's data is
     * used instead (mainJson then stays null).
     */
    protected abstract void onMainJsonReady();

    /**
     * Keyed per app id, so each app id keeps its own record.
     */
    private boolean hasDbBuildDate() {
        return !preferences.loadStringPreferences("db_build_date_server_" + appId).isEmpty();
    }
}
