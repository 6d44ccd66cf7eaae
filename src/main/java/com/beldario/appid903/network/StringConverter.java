package com.beldario.appid903.network;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Converter that reads a response body as plain text; it only supports reading, so toBody always
 * yields null.
 */
public class StringConverter implements Converter {
    static final String LOG_TAG = "StringConverter";

    @Override public Object fromBody(TypedInput body, Type type) throws ConversionException {

        String result = null;
        try {
            // An IOException is printed and swallowed, so callers get null rather than an
            // exception.
            result = fromStream(body.in());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public String fromBody(TypedInput body) throws ConversionException {

        try {
            Log.d(LOG_TAG, "Point 10");
            return fromStream(body.in());
        } catch (IOException e) {
            return null;
        }
    }

    @Override public TypedOutput toBody(Object object) {
        return null;
    }

    /**
     * Reads the stream line by line with the platform default charset and appends the platform
     * line separator after every line, including the last, so "a\nb" becomes "a" + sep + "b" +
     * sep. Closes the stream when done, also when reading throws.
     */
    public static String fromStream(InputStream in) throws IOException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();

        String line;
        String separator = System.getProperty("line.separator");

        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append(separator);
            }
        } finally {
            in.close();
            reader.close();
        }
        return sb.toString();
    }
}
