/*
 * Receives the daily alarm and boot or package-update broadcasts. Each one reschedules the next
 * day's alarm, so the chain survives reboots and reinstalls. It then sends an analytics event
 * holding the location-permission state and the app id. On one weekday, chosen by device language,
 * it starts NewMapOrDbService and ConfigService. Which services start depends on both the current
 * weekday and the locale at the moment the broadcast arrives.
 */
package com.beldario.appid903.notifications;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.appid903.helper.MyPreferencesManager;
import com.beldario.appid903.helper.NotificationHelper;
import com.beldario.appid903.helper.Settings;
import com.beldario.appid903.services.ConfigService;

import java.util.Calendar;
import java.util.Locale;

public class AlarmReceiver extends BroadcastReceiver {

    final String logTag = "AlarmReceiver";
    final int notifyId = 45323;
    final int serviceId = 3444;

    private static String channelId = "channel_update";
    AlarmHelper alarmHelper;

    public AlarmReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String action = intent.getAction();
        Log.d(logTag, "action: " + action);

        // Any other action is ignored. Boot and package-replaced actions are included because
        // alarms set through AlarmManager do not persist across a reboot.
        if(AlarmHelper.alarmAction.equals(action)
                || action.equals("android.intent.action.BOOT_COMPLETED")
                || action.equals("android.intent.action.QUICKBOOT_POWERON")
                || action.equals("android.intent.action.REBOOT")
                || action.equals("android.intent.action.MY_PACKAGE_REPLACED")
                ){

            alarmHelper = new AlarmHelper(context);

            // Rescheduling happens on every accepted broadcast, before the weekday check, so the
            // alarm repeats daily even on days when no service starts.
            alarmHelper.scheduleNextDay();

            //save some statistic
            Tracker tracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker("UA-XXXXXXXX-X");
            Settings settings = new Settings();
            String appId = settings.getAppId(context);
            // The permission state is sent as the text "true" or "false" inside the event action.
            String hasPermission = String.valueOf(hasLocationPermission(context));

            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Gps")
                    .setAction("status: " + hasPermission )
                    .setLabel(appId).build());


            //start right service
            Log.d(logTag, "Point");
            // Sunday is 1, so 2 is Monday, 3 Tuesday and 4 Wednesday.
            int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            int schedDay = 4;
            // For example, an English locale gives schedDay 2, so services start only on Monday.
            // Russian gives Tuesday, and every other language gives Wednesday.
            if (Locale.getDefault().getLanguage().equals("en")) {
                schedDay = 2;
            } else if (Locale.getDefault().getLanguage().equals("ru")) {
                schedDay = 3;
            }
            final MyPreferencesManager manager = new MyPreferencesManager(context);
            final NotificationHelper notificationHelper = new NotificationHelper(context);

            if(day == schedDay) {
                startServiceCompat(context, NewMapOrDbService.class);
                startServiceCompat(context, ConfigService.class);
            }

        }
    }

    private void startServiceCompat(Context context, Class<?> serviceClass){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // From Android O, a service started in the background must use startForegroundService.
            // The started service then has to call startForeground, as NewMapOrDbService does in
            // onCreate.
            context.startForegroundService(new Intent(context, serviceClass));
        } else {
            context.startService(new Intent(context, serviceClass));
        }
    }

    private boolean hasLocationPermission(Context appContext){
        boolean hasPermission = true;
        // Before Android M, permissions are granted at install time, so the result stays true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED ){

                hasPermission = false;
            }
        }
        return hasPermission;
    }

}
