/*
 * Shows a blank splash that starts mobile ads, then probes a remote URL in the background to
 * decide whether to ask for ad consent before continuing. Both paths end in initAndNavigate, which
 * loads per-app preferences, starts first-launch services, rates the device, and parses any VIEW
 * intent URI into coordinates, zoom and label fields. Those fields are shared state: the template
 * parsers write them, and openNextActivity and onValue read them. The next screen is the map
 * search screen, the start screen or the store page, and the splash then finishes itself.
 */
package com.beldario.appid903.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.device.yearclass.DeviceInfo;
import com.flurry.android.FlurryAgent;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldario.appid903.binder_module.RegionBindHelper;
import com.beldario.appid903.helper.AllInOne;
import com.beldario.appid903.helper.DimenUtil;
import com.beldario.appid903.helper.FirebaseUtil;
import com.beldario.appid903.helper.FlurryUtil;
import com.beldario.appid903.helper.GDPR;
import com.beldario.appid903.helper.LogUtils;
import com.beldario.appid903.helper.MyPreferencesManager;
import com.beldario.appid903.helper.Prefs;
import com.beldario.appid903.helper.Settings;
import com.beldario.appid903.config.ApiKeyProvider;
import com.beldario.appid903.callbacks.EventTracker;
import com.beldario.appid903.callbacks.ValueListener;
import com.beldario.appid903.search.StartHelper;
import com.beldario.appid903.notifications.NewMapOrDbService;
import com.beldario.appid903.objects.MyGeoPoint;
import com.beldario.appid903.services.ConfigService;
import com.beldario.appid903.start.StartActivity;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.fabric.sdk.android.Fabric;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.oscim.core.GeoPoint;

public class SplashActivity extends AppCompatActivity implements ValueListener, EventTracker {

    /**
     * Latitude and longitude stay 0.0 unless a URI template matches and setPoint copies its result
     * here.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    /**
     * Zoom stays 0 unless parseZoom finds trailing "z=" digits, and label stays empty unless
     * parseLabel finds a parenthesised part.
     */
    private int zoom = 0;
    private String label = "";
    /**
     * Assigned only in initAndNavigate, so isMapReady and the region binder can be used only after
     * that call.
     */
    MyPreferencesManager preferences;
    private String appId = "";
    /**
     * Null until initAndNavigate runs, which is why onValue checks it before binding.
     */
    private RegionBindHelper binder;
    /**
     * Also set in initAndNavigate; sendFirebaseEvent and logEvent dereference it, so they must not
     * be called before then.
     */
    private FirebaseUtil firebaseUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nothing else happens in onCreate; no content view is set and all navigation comes from
        // the background probe's result.
        MobileAds.initialize(this);
        checkServerReachable();
    }

    private void checkServerReachable() {
        // The network call runs in doInBackground off the main thread, while onPostExecute runs on
        // the UI thread so handleResult may start activities.
        AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                return isReachable(params);
            }

            @Override
            protected void onPostExecute(Boolean reachable) {
                handleResult(reachable);
            }

            protected Boolean isReachable(String... params) {
                // The 7-second connect, read and write limits bound how long the splash can wait;
                // a timeout surfaces as an IOException and counts as unreachable.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(7, TimeUnit.SECONDS)
                        .readTimeout(7, TimeUnit.SECONDS)
                        .writeTimeout(7, TimeUnit.SECONDS)
                        .build();
                try {
                    Request request = new Request.Builder()
                            .url(params[0])
                            .build();

                    Response response = client.newCall(request).execute();
                    // Closing before the status check is fine because isSuccessful reads only the
                    // status code, and it frees the connection on every path.
                    response.close();
                    // Only a 2xx status counts as reachable; a 404 or 500 returns false just like
                    // a network failure.
                    if (!response.isSuccessful()) {
                        return false;
                    }
                } catch (IOException e) {
                    return false;
                }

                return true;
            }

            protected void handleResult(Boolean reachable) {
                Log.d("SplashActivity", "onPostExecute");
                // Reachable leads to the consent request, whose success and failure callbacks both
                // call initAndNavigate; unreachable skips consent. Either way initAndNavigate runs
                // once per launch.
                if (reachable) {
                    requestConsent();
                } else {
                    initAndNavigate();
                }
            }
        };
        // The thread pool executor keeps this probe from queuing behind other AsyncTasks on the
        // serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Settings.getCenterMenuUrl("7"));
    }

    private void initAndNavigate() {
        preferences = new MyPreferencesManager(this);
        appId = new Settings().getAppId(this);
        firebaseUtil = new FirebaseUtil();

        // The stored hash is keyed per app id, and an empty value marks a first launch both here
        // and in isMapReady.
        String sHash = "sqlite_hash_" + appId;
        String oldHash = preferences.loadStringPreferences(sHash);

        binder = new RegionBindHelper(preferences);

        if (Prefs.isCanSendAnalytics()) {
            Fabric.with(this, new Crashlytics());
        }

        // On first launch only, the config service is started and an alarm is scheduled for the
        // next day.
        if (oldHash.equals("")) {
            startService(new Intent(this, ConfigService.class));
            new com.beldario.appid903.notifications.AlarmHelper(this).scheduleNextDay();
        }

        // The device power flag is recomputed on every launch, before any next screen can read it.
        checkDevicePower();

        handleLaunch(oldHash);
        // Finishing after starting the next screen removes the splash from the back stack.
        finish();
    }

    private void requestConsent() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                Log.d("SplashActivity", "consentStatus: " + consentStatus);
                boolean isUseAnalytics;
                // In the EEA or an unknown region, only PERSONALIZED enables tailoring, so UNKNOWN
                // gives false. Elsewhere, any status other than NON_PERSONALIZED enables it, so
                // UNKNOWN gives true.
                if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                    Log.d("SplashActivity", "User from EU");
                    isUseAnalytics = consentStatus == ConsentStatus.PERSONALIZED;

                } else {
                    Log.d("SplashActivity", "User NOT from EU");
                    isUseAnalytics = consentStatus != ConsentStatus.NON_PERSONALIZED;
                }
                // The flag is stored first and then persisted through GDPR, and only after that is
                // Prefs.isCanSendAnalytics consulted to start Flurry, Firebase Analytics and
                // Crashlytics.
                Prefs.setTailorAds(isUseAnalytics);
                GDPR.saveIsUseAnalyticsStatus();
                if (Prefs.isCanSendAnalytics()) {
                    new FlurryAgent.Builder()
                            .withLogEnabled(true)
                            .withCaptureUncaughtExceptions(true)
                            .withContinueSessionMillis(10)
                            .withLogLevel(Log.VERBOSE)
                            .build(SplashActivity.this, new ApiKeyProvider().getKey());
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(SplashActivity.this);
                    firebaseAnalytics.setAnalyticsCollectionEnabled(true);
                    Fabric.with(SplashActivity.this, new Crashlytics());
                }
                // Navigation continues whatever the user's consent status turned out to be.
                initAndNavigate();
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Log.e("SplashActivity", "errorDescription: " + errorDescription);
                // On failure the stored consent preferences are left as they were, and the launch
                // still proceeds.
                initAndNavigate();
            }
        });
    }

    private void handleLaunch(String oldHash) {
        boolean isHaveScheme = handleSchemeIntent();
        Log.d("SplashActivity", "isHaveScheme: " + isHaveScheme);
        // There are three outcomes: a parsed URI inside the map opens the next screen, a parsed
        // URI outside it opens the store, and no parsed URI opens the next screen with the default
        // coordinates.
        if (isHaveScheme && binder.isPointOnMap(latitude, longitude)) {
            Log.d("SplashActivity", "isHaveScheme && isPointOnMap");
            openNextActivity(oldHash);
        } else if (isHaveScheme && !binder.isPointOnMap(latitude, longitude)) {
            openInAppStore();
        } else {
            openNextActivity(oldHash);
        }
    }

    /**
     * A device counts as powerful only with a screen no larger than 1900 px on either side, at
     * least 4 cores, and more than 2.5 GB (2.5 * 1024 * 1048576 bytes) of total memory.
     */
    private void checkDevicePower() {
        int cores = DeviceInfo.getNumberOfCPUCores();
        long ramSize = DeviceInfo.getTotalMemory(this);
        LogUtils.debug("SplashActivity", "density: " + getResources().getDisplayMetrics().density);
        // The limit 2.5 * 1024 * 1048576 is 2684354560 bytes. For example, an 8-core, 3 GB device
        // with a 1080x2340 screen is rated not powerful, because 2340 exceeds 1900.
        if (!isLargeScreen() && cores >= 4 && ramSize > 2.5 * 1024 * 1048576) {
            Prefs.setDevicePower(true);
        } else {
            Prefs.setDevicePower(false);
        }
    }

    private boolean isLargeScreen() {
        int height = DimenUtil.getDisplayHeightPx();
        int width = DimenUtil.getDisplayWidthPx();
        // Either dimension over 1900 px is enough, so orientation does not matter.
        return height > 1900 || width > 1900;
    }

    private void openInAppStore() {
        AllInOne.openInAppStore("splash");
    }

    private void openNextActivity(String oldHash) {
        // When the map is ready, the old database is removed, NewMapOrDbService is started without
        // notifications, and the search screen gets the parsed zoom, label and coordinates. These
        // are still 0, empty and 0.0 when no URI was parsed.
        if (isMapReady(oldHash)) {
            Log.d("SplashActivity", "All resources inside");

            removeOldDatabase();
            Intent intent = new Intent(SplashActivity.this, NewMapOrDbService.class);
            intent.putExtra("show_notifications", false);
            startService(intent);
            intent = new Intent(SplashActivity.this, SearchGlActivity.class);
            intent.putExtra("is_need_start_activity", true);
            intent.putExtra("map_trigger", "offline_map");
            intent.putExtra("zoom", zoom);
            intent.putExtra("label", label);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            startActivity(intent);
        } else {
            Intent intent = new Intent(SplashActivity.this, StartActivity.class);
            intent.putExtra("is_need_easymap_activity", true);
            startActivity(intent);
        }
    }

    private boolean handleSchemeIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        // Only VIEW intents are parsed; a normal launcher start returns false and keeps the
        // default coordinates.
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            Log.d("SplashActivity", "uri.getSchemeSpecificPart(): " + uri.getSchemeSpecificPart());
            String part = uri.getSchemeSpecificPart();
            // A null scheme-specific part returns false without logging any event.
            if (part != null) {
                sendFirebaseEvent("scheme_1");

                if (part.contains("vendorsite.example")) {
                    part = part.replace("//www.vendorsite.example?", "");
                    part = part.replace("//vendorsite.example?", "");
                }

                if (part.contains("maps.google.com")) {
                    part = part.replace("//www.maps.google.com/", "");
                    part = part.replace("//maps.google.com/", "");
                }

                // Inside the character class the '|' is literal, so pipes are removed along with
                // whitespace and no-break spaces before matching.
                part = part.replaceAll("[\\s|\\u00A0]+", "");

                // Templates are tried in a fixed order and the first non-null point wins. Some
                // parsers also set zoom and label as a side effect before returning.
                GeoPoint point;
                Log.d("SplashActivity", "Template 0");
                point = parseCoordinates(part);
                if (point != null) {
                    setPoint(point);
                    return true;
                }

                Log.d("SplashActivity", "Template 1");
                point = parseCoordinatesWithZoom(part);
                if (point != null) {
                    setPoint(point);
                    return true;
                }

                Log.d("SplashActivity", "Template 2");
                point = parseZoomQuery(part);
                if (point != null) {
                    setPoint(point);
                    return true;
                }

                Log.d("SplashActivity", "Template 3");
                point = parseQueryWithoutLabel(part);
                if (point != null) {
                    setPoint(point);
                    return true;
                }

                Log.d("SplashActivity", "Template 4");
                point = parseLatLngZoomQuery(part);
                if (point != null) {
                    setPoint(point);
                    return true;
                }

                Log.d("SplashActivity", "Template 5");
                point = parseQueryWithLabelAndZoom(part);
                if (point != null) {
                    setPoint(point);
                    return true;
                }

                Log.d("SplashActivity", "Template 6");
                point = parseZoomFirstQuery(part);
                if (point != null) {
                    setPoint(point);
                    return true;
                }

                Log.d("SplashActivity", "Template 7");
                point = parseQueryWithLabel(part);
                if (point != null) {
                    setPoint(point);
                    return true;
                }

                // When no template matches, the cleaned string is reported to Flurry and Firebase,
                // and false sends handleLaunch down its default branch.
                sendEvent("scheme", "error", part);
                Log.d("SplashActivity", "Template error: " + part);
                Bundle bundle = new Bundle();
                bundle.putString("value", part);
                logEvent("scheme_error", bundle);
            }
        }
        return false;
    }

    private void removeOldDatabase() {
        try {
            // The database directory comes from the parent of the user database path. Any
            // exception is only reported to Flurry, so a failed cleanup never blocks the launch.
            String path = getDatabasePath("user_db.sqlite").getParent();
            Settings settings = new Settings();
            String oldDb = settings.getDbFileNameIfDbNotExisting(this);
            File oldSqlite = new File(path + "/" + oldDb);
            if (oldSqlite.exists()) {
                if (oldSqlite.delete()) {
                    Log.d("SplashActivity", "Old db deleted");
                } else {
                    Log.d("SplashActivity", "Error while deleting old db");
                }
            }
        } catch (Exception e) {
            FlurryUtil.onError("SplashActivity", "removeOldDatabase", e);
        }
    }

    private GeoPoint parseCoordinates(String schemaUri) {
        // The whole string must be one decimal pair such as "55.75,37.61"; an integer pair like
        // "55,37" fails because [.] is required.
        String pattern = "^(-?[0-9]+[.][0-9]+),(-?[0-9]+[.][0-9]+)$";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(schemaUri);
        if (m.find()) {
            String latLng = schemaUri.substring(m.start(), m.end());
            return toGeoPoint(latLng);
        }
        return null;
    }

    /**
     * Matches "lat,lng?q=lat,lng(label)&z=N" and returns the coordinates after "q=", not the
     * leading pair; the zoom and the label are kept. The loop body returns or leaves on the first
     * pass, because m is replaced inside it.
     */
    private GeoPoint parseCoordinatesWithZoom(String schemaUri) {
        String pattern = "^(-?[0-9]+[.][0-9]+),(-?[0-9]+[.][0-9]+)\\?q=(-?[0-9]+[.][0-9]+),(-?[0-9]+[.][0-9]+)\\(.+\\)&z=(\\d)+$";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(schemaUri);
        while (m.find()) {
            // "[?q=]" is a character class matching one of '?', 'q' or '='. In
            // "1.5,2.5?q=3.5,4.5(x)&z=5", the match starts at the '?' at index 7, so start+3 is
            // index 10 and cutting the final '(' leaves "3.5,4.5".
            pattern = "[?q=].+[.].+[,].+[.].+[(]";
            p = Pattern.compile(pattern);
            m = p.matcher(schemaUri);
            if (m.find()) {
                String latLng = schemaUri.substring(m.start() + 3, m.end() - 1);
                parseZoom(schemaUri);
                parseLabel(schemaUri);
                return toGeoPoint(latLng);
            }
        }
        return null;
    }

    private GeoPoint parseZoomQuery(String schemaUri) {
        // Matches "lat,lng?z=N" with decimal coordinates and a zoom at the end of the string.
        String pattern = "^(-?[0-9]+[.][0-9]+),(-?[0-9]+[.][0-9]+)\\?z=([0-9])+$";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(schemaUri);
        if (m.find()) {
            // "[?z]" matches '?' or 'z', and the greedy .+ ends the match at the 'z'. In
            // "1.5,2.5?z=12" the end is 9, and end-2 cuts "?z" to leave "1.5,2.5".
            pattern = "^.+[.].+[,].+[.].+[?z]";
            p = Pattern.compile(pattern);
            m = p.matcher(schemaUri);
            if (m.find()) {
                String latLng = schemaUri.substring(m.start(), m.end() - 2);
                parseZoom(schemaUri);
                return toGeoPoint(latLng);
            }
        }
        return null;
    }

    private GeoPoint parseQueryWithLabel(String schemaUri) {

        Log.d("SplashActivity", "Part 1: " + schemaUri);
        // Matches "0,0?q=lat,lng(label)". For example, "0,0?q=3.5,4.5(Cafe)" gives the point
        // 3.5,4.5 and the label "Cafe".
        String pattern = "^0,0\\?q=(-?[0-9]+[.][0-9]+),(-?[0-9]+[.][0-9]+)\\(.+\\)$";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(schemaUri);
        if (m.find()) {
            Log.d("SplashActivity", "Part 2: " + schemaUri.substring(m.start(), m.end()));
            pattern = "[=].+[.].+[,].+[.].+[(]";
            p = Pattern.compile(pattern);
            m = p.matcher(schemaUri);
            if (m.find()) {
                String latLng = schemaUri.substring(m.start() + 1, m.end() - 1);
                parseLabel(schemaUri);
                return toGeoPoint(latLng);
            }
        }
        return null;
    }

    private GeoPoint parseQueryWithoutLabel(String schemaUri) {

        Log.d("SplashActivity", "Part 1: " + schemaUri);
        // Same as the labelled form, but the coordinates must end the string, with no
        // parenthesised label.
        String pattern = "^0,0\\?q=(-?[0-9]+[.][0-9]+),(-?[0-9]+[.][0-9]+)$";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(schemaUri);
        if (m.find()) {
            Log.d("SplashActivity", "Part 2: " + schemaUri.substring(m.start(), m.end()));
            pattern = "[=].+[.].+[,].+[.].+";
            p = Pattern.compile(pattern);
            m = p.matcher(schemaUri);
            if (m.find()) {
                // the match runs to the end of the string, so only the leading '=' is cut off
                String latLng = schemaUri.substring(m.start() + 1, m.end());
                parseLabel(schemaUri);
                return toGeoPoint(latLng);
            }
        }
        return null;
    }

    private GeoPoint parseLatLngZoomQuery(String schemaUri) {

        // This is the shape left after stripping a host prefix, "?q=lat,lng?z=N". In
        // "?q=55.75,37.61?z=12", the text between '=' and the second '?' is "55.75,37.61", and the
        // zoom becomes 12.
        String pattern = "^\\?q=(-?[0-9]+[.][0-9]+)[,](-?[0-9]+[.][0-9]+)\\?z=([0-9])+$";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(schemaUri);
        if (m.find()) {
            pattern = "[=].+[.].+[,].+[.].+[?]";
            p = Pattern.compile(pattern);
            m = p.matcher(schemaUri);
            if (m.find()) {
                String latLng = schemaUri.substring(m.start() + 1, m.end() - 1);
                parseZoom(schemaUri);
                return toGeoPoint(latLng);
            }
        }
        return null;
    }

    private GeoPoint parseQueryWithLabelAndZoom(String schemaUri) {

        // Same shape as template 1, but the coordinates are cut from the first '=' rather than the
        // first '?', so the result is again the pair after "q=".
        String pattern = "^(-?[0-9]+[.][0-9]+)[,](-?[0-9]+[.][0-9]+)\\?q=(-?[0-9]+[.][0-9]+)[,](-?[0-9]+[.][0-9]+)\\(.+\\)&z=([0-9])+$";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(schemaUri);
        if (m.find()) {
            pattern = "[=].+[.].+[,].+[.].+[(]";
            p = Pattern.compile(pattern);
            m = p.matcher(schemaUri);
            if (m.find()) {
                String latLng = schemaUri.substring(m.start() + 1, m.end() - 1);
                parseZoom(schemaUri);
                parseLabel(schemaUri);
                return toGeoPoint(latLng);
            }
        }
        return null;
    }

    private GeoPoint parseZoomFirstQuery(String schemaUri) {

        // Matches "lat,lng?z=N&q=lat,lng" and returns the leading pair. For example,
        // "1.5,2.5?z=9&q=3.5,4.5" gives 1.5,2.5, because the only '?' ends the second match.
        String pattern = "^(-?[0-9]+[.][0-9]+)[,](-?[0-9]+[.][0-9]+)\\?z=([0-9])+&q=(-?[0-9]+[.][0-9]+)[,](-?[0-9]+[.][0-9]+)$";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(schemaUri);
        if (m.find()) {
            pattern = "^.+\\..+,.+\\..+\\?";
            p = Pattern.compile(pattern);
            m = p.matcher(schemaUri);
            if (m.find()) {
                String latLng = schemaUri.substring(m.start(), m.end() - 1);
                parseZoom(schemaUri);
                parseLabel(schemaUri);
                return toGeoPoint(latLng);
            }
        }
        return null;
    }

    private void parseLabel(String q) {
        // The greedy .+ runs from the first '(' to the last ')', so one match covers the whole
        // label, and the outer parentheses are stripped. Without parentheses the label is left
        // unchanged.
        String pattern = "[(].+[)]";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(q);
        while (m.find()) {
            label = q.substring(m.start() + 1, m.end() - 1);
            // A literal "null" label is treated as no label.
            if (label.equals("null")) {
                label = "";
            }
        }
    }

    private void setPoint(GeoPoint point) {
        // Called only when a template succeeds, so the "scheme_2" event counts URIs that parsed.
        latitude = point.getLatitude();
        longitude = point.getLongitude();
        sendFirebaseEvent("scheme_2");
    }

    private void parseZoom(String q) {
        // The digits must end the string, so "…&z=12" gives 12, while a zoom followed by other
        // text is not found.
        String pattern = "z=(\\d)+$";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(q);
        String zoomString = "";
        while (m.find()) {
            zoomString = q.substring(m.start(), m.end());
            Log.d("SplashActivity", "zoomString = " + zoomString);
        }
        // Without a match the previous zoom is kept. Digits too long for an int throw
        // NumberFormatException, and zoom is then reset to 0.
        if (!zoomString.isEmpty()) {
            try {
                zoom = Integer.parseInt(zoomString.replace("z=", ""));
            } catch (NumberFormatException e) {
                zoom = 0;
            }
            Log.d("SplashActivity", "zoom = " + zoom);
        }
    }

    private GeoPoint toGeoPoint(String coordinates) {
        // Splitting on a comma with optional spaces must give exactly two parts, or (0,0) is
        // returned. Each half falls back to 0 on its own, so "3.5,abc" gives (3.5, 0).
        List<String> latLng = Arrays.asList(coordinates.split("\\s*,\\s*"));
        double lat = 0;
        double lng = 0;
        if (latLng.size() == 2) {
            try {
                lat = Double.parseDouble(latLng.get(0));
            } catch (NumberFormatException ignored) {
            }
            try {
                lng = Double.parseDouble(latLng.get(1));
            } catch (NumberFormatException ignored) {
            }
        }
        return new GeoPoint(lat, lng);
    }

    private boolean isMapReady(String oldHash) {
        // updateZipStatus is a no-op here because the helper is used only for its existence and
        // validity checks.
        StartHelper helper = new StartHelper(this, appId, preferences) {
            @Override
            public void updateZipStatus(String status) {
            }
        };

        // All three checks always run, so each failing condition is logged even after an earlier
        // one has failed.
        boolean isExist = helper.checkIsMapExists();
        if (!isExist) {
            Log.d("SplashActivity", "No map inside");
        }

        boolean isDb = helper.isDbExistAndVersionOlder(9);
        if (!isDb) {
            Log.d("SplashActivity", "No db or db is old");
        }

        boolean isValid = helper.checkIsMapFilesValid();
        if (isValid) {
            Log.d("SplashActivity", "Map is valid");
        } else {
            Log.d("SplashActivity", "Map is NOT valid");
        }
        if (oldHash.isEmpty()) {
            Log.d("SplashActivity", "New launch");
        }
        // An empty stored hash (first launch) forces false, so a first launch always opens the
        // start screen.
        return !oldHash.equals("") && isExist && isDb && isValid;
    }

    @Override
    public void sendEvent(final String eventName, String action, String value) {
        // A null or empty value becomes "load", and the event carries a single action-to-value
        // entry. The Flurry call is posted to the UI thread, so it is safe from any caller thread.
        if (value == null || value.isEmpty()) {
            value = "load";
        }
        final Map<String, String> eventParam = new HashMap<>();
        eventParam.put(action, value);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryUtil.logEvent(eventName, eventParam);
            }
        });
    }

    /**
     * firebaseUtil must already be set by initAndNavigate.
     */
    public void logEvent(String eventName, Bundle params) {
        firebaseUtil.logEvent(eventName, params);
    }

    @Override
    public void sendFirebaseEvent(String eventName) {
        firebaseUtil.logEvent(eventName, new Bundle());
    }

    /**
     * The region binder receives the coordinates, zoom and label parsed from the URI, tagged as a
     * Scheme click. The call is ignored when the binder does not yet exist.
     */
    @Override
    public void onValue(String name, String appId) {
        Log.d("SplashActivity", "onFound. Name: " + name + ", appId: " + appId);
        if (binder != null) {
            MyGeoPoint myPoint = new MyGeoPoint(latitude, longitude, zoom, label);
            binder.bind(this, this, appId, name, myPoint, RegionBindHelper.ClickSource.Scheme);
        }
    }
}
