/*
 * Background worker that refreshes the app's main server JSON and then tells the user if a new
 * offline map or database is available. onCreate enters the foreground on Android O and later,
 * matching how AlarmReceiver starts it. onHandleIntent runs on the IntentService worker thread.
 * When internet is available, it downloads the center-menu JSON for the app id and stores it
 * through MainJsonHelper, then runs the update check. The "show_notifications" extra, which
 * defaults to true, can silence the update notifications.
 */
package com.beldario.appid903.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid903.R;
import com.beldario.appid903.activities.SplashActivity;
import com.beldario.appid903.helper.FlurryUtil;
import com.beldario.appid903.helper.Helper;
import com.beldario.appid903.helper.MyPreferencesManager;
import com.beldario.appid903.helper.NotificationHelper;
import com.beldario.appid903.helper.Settings;
import com.beldario.appid903.preferences.SettingsActivity;
import com.beldario.appid903.start.MainJsonHelper;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class NewMapOrDbService extends IntentService {

    boolean showNotifications = true;
    MyPreferencesManager preferences;
    private String appId = "";
    MainJsonHelper mainJsonHelper;
    private NotificationHelper notificationHelper;

    public NewMapOrDbService() {
        super("NewMapOrDbService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationHelper = new NotificationHelper(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(this, SplashActivity.class);
            Notification notification = notificationHelper.getNotification(
                    getString(R.string.app_name),
                    "",
                    notificationIntent,
                    "channel_info",
                    "Info",
                    NotificationManager.IMPORTANCE_MIN);

            // This call must follow startForegroundService on Android O and later. The
            // notification uses minimum importance to stay unobtrusive.
            startForeground(2, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Fields are set up here rather than in onCreate, so makeRequest and checkForUpdates
        // depend on this method having run first.
        showNotifications = intent.getBooleanExtra("show_notifications", true );

        preferences = new MyPreferencesManager(this);
        Settings settings = new Settings();
        appId = settings.getAppId(this);
        mainJsonHelper = new MainJsonHelper(this, preferences,appId);
        Helper helper = new Helper(this);
        // Without internet, neither the download nor the update check runs.
        if(helper.isInternetAvailable()){
            String url = Settings.getCenterMenuUrl(appId);
            makeRequest(url);
        }
    }

    private void makeRequest(String url){
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();
            Response response = client.newCall(request).execute();
            // The body is read before the status check, so an unsuccessful reply is read and then
            // discarded without saving anything.
            String responseString = response.body().string();
            if (response.isSuccessful()) {
                Object responseObject = new JSONParser().parse(responseString);
                if (responseObject != null)
                    mainJsonHelper.saveServerJson((JSONObject) responseObject);
            }
        } catch (IOException e){
            // Network and parse failures are reported to Flurry and not rethrown, so execution
            // still reaches the update check.
            FlurryUtil.onError("NewMapOrDbService", "makeRequest IOException", e);
        } catch (ParseException e){
            FlurryUtil.onError("NewMapOrDbService", "makeRequest ParseException", e);
        }

        // The update check runs whether or not the download succeeded, so it may compare against
        // data stored earlier.
        checkForUpdates();
    }

    private void checkForUpdates(){
        Helper helper = new Helper(this);

        if (helper.isMapHaveUpdate()){
            if(showNotifications) {
                showUpdateNotification(getString(R.string.new_offline_map_is_available));
            }
        } else {
            // The stored value is the server's database build date for this app id. It is compared
            // as a string with the seconds value from Helper, and any difference triggers the
            // database notification.
            String dbUpdateStored = preferences.loadStringPreferences("db_build_date_server_" + appId);
            String dbUpdateTime = String.valueOf(helper.getDbUpdateSeconds());
            // This comparison runs only when no map update is pending, so at most one notification
            // is shown per run.
            if ((dbUpdateTime.isEmpty() || !dbUpdateStored.equals(dbUpdateTime)) && showNotifications) {
                showUpdateNotification(getString(R.string.new_version_db_is_available));
            }
        }
    }

    private void showUpdateNotification(String title){
        Log.d("NewMapOrDbService", "needUpdateFromService");
        Intent notificationIntent = new Intent(this, SettingsActivity.class);
        notificationIntent.putExtra("is_from_service", true);
        int importance = 0;
        // Before Android N the importance is left at 0. From N onward the default importance is
        // used.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            importance = NotificationManager.IMPORTANCE_DEFAULT;
        }
        notificationHelper.createNotification(
                title,
                getString(R.string.touch_to_renew),
                notificationIntent,
                "channel_new",
                getString(R.string.new_offline_map_is_available),
                importance);
    }


}
