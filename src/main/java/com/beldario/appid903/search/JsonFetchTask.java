/*
 * Fetches a URL in the background and parses the response body as JSON. doInBackground hands the
 * first parameter to fetchJson, and onPostExecute passes the result to deliverResult, which calls
 * onSuccess or onFailure on the UI thread.
 */
package com.beldario.appid903.search;

import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.beldario.appid903.helper.Settings;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Does a synchronous network request in an AsyncTask and gives call to either onSuccess or
 * onFailure on the UI thread.
 */
public abstract class JsonFetchTask extends AsyncTask<String, Void, JsonElement> {

    @Override
    protected void onPreExecute() {
        // Nothing
    }

    @Override
    public JsonElement doInBackground(final String[] params) {
        return fetchJson(params);
    }

    @Override
    protected void onPostExecute(JsonElement result) {
        deliverResult(result);
    }

    /**
     * params[0] is turned into a full URL by Settings.url. A non-successful HTTP status, a network
     * error or unparsable JSON all yield null.
     */
    public JsonElement fetchJson(final String... params) {
        final OkHttpClient client = new OkHttpClient();
        try {
            Response response = client.newCall(new Request.Builder().url(Settings.url(params[0])).build()).execute();
            if (response.isSuccessful()) {
                String string = response.body().string();
                return new JsonParser().parse(string);
            } else {
                response.close();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null result is the only signal of failure, so every error path from fetchJson ends in
     * onFailure.
     */
    protected void deliverResult(JsonElement result) {
        super.onPostExecute(result);
        if (result != null) {
            onSuccess(result);
        } else {
            onFailure();
        }
    }

    public abstract void onSuccess(JsonElement result);

    public abstract void onFailure();

}
