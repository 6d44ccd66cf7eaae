/*
 * Turns a Retrofit response body into a string through StringConverter, logging each step. It
 * returns null for a null response, a response with no body, or a ConversionException.
 */
package com.beldario.appid903.network;

import android.util.Log;

import java.io.IOException;

import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.mime.TypedInput;

public class Helper {
    static final String LOG_TAG = "Network Helper";

    public String getMyBodyString(Response response) throws IOException {
        if (response == null) return null;
        Log.d(LOG_TAG, "response = " + response);

        try {
            StringConverter stringConverter = new StringConverter();
            Log.d(LOG_TAG, "stringConverter = " + stringConverter);
            TypedInput typedInput = response.getBody();
            Log.d(LOG_TAG, "typedInput = " + typedInput);
            if (typedInput != null) {
                // The one-argument fromBody returns null when reading the stream throws
                // IOException, so this can be null even when a body exists. Otherwise each line of
                // the text ends with the platform line separator.
                String s = stringConverter.fromBody(typedInput);
                Log.d(LOG_TAG, "body = " + s);
                return s;
            } else return null;
        } catch (ConversionException e) {
            Log.d(LOG_TAG, "ConversionException");
            return null;
        }
    }
}
