/*
 * Schedules one wake-up broadcast to AlarmReceiver for a random moment on the following afternoon.
 * Each call builds a calendar for the next day, wraps an intent with the fixed action in a
 * PendingIntent, and sets an RTC_WAKEUP alarm. The alarm is exact on KitKat and later. Because the
 * request code and intent never change, a new schedule replaces any pending one rather than adding
 * to it.
 */
package com.beldario.appid903.notifications;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;
import java.util.Random;

public class AlarmHelper {

    public static String alarmAction = "com.beldario.alarm_action";

    final private String logTag = "AlarmHelper";
    /**
     * The fixed request code, together with FLAG_UPDATE_CURRENT, makes every call return the same
     * PendingIntent, so only one alarm is ever pending.
     */
    final private int requestCode = 146;
    private AlarmManager alarmManager;
    private Context context;

    public AlarmHelper(Context appContext){
        Log.d(logTag,"Constructor call");
        alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        this.context = appContext;
    }

    private PendingIntent createPendingIntent(){
        Intent alarmIntent = new Intent(this.context, AlarmReceiver.class);
        alarmIntent.setAction(alarmAction);
        return PendingIntent.getBroadcast(this.context, this.requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Calendar createNextDayCalendar(){
        Calendar calendar = Calendar.getInstance();
        // Hours are drawn from 14 to 17 inclusive, so the alarm lands between 14:00 and 17:45 plus
        // seconds.
        calendar.set(Calendar.HOUR_OF_DAY, randomInRange(14, 17));
        calendar.set(Calendar.MINUTE, randomInRange(0,45));
        calendar.set(Calendar.SECOND, randomInRange(0,60));
        // Moving the day-of-week field forward by one moves the whole date forward one day, which
        // also handles month ends.
        calendar.add(Calendar.DAY_OF_WEEK, 1);
        return calendar;
    }

    public void scheduleNextDay(){
        Log.d(logTag, "setNextDayTask call");
        Calendar calendar = createNextDayCalendar();
        PendingIntent alarmPendingIntent = createPendingIntent();
        // Since KitKat, plain set may be delivered late, so setExact is used to keep the chosen
        // time.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            setExactAlarm(alarmManager, calendar.getTimeInMillis(), alarmPendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmPendingIntent);
        }
        Log.d(logTag, "Set alarm at: " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ", " + calendar.get(Calendar.DAY_OF_WEEK));
    }

    @TargetApi(android.os.Build.VERSION_CODES.KITKAT)
    private void setExactAlarm(AlarmManager am, long triggerAt, PendingIntent operation){
        am.setExact(AlarmManager.RTC_WAKEUP, triggerAt, operation);
    }

    private int randomInRange(int min, int max){
        Random r = new Random();
        // Both bounds are inclusive. For example, min 14 and max 17 gives nextInt(4), which is 0
        // to 3, plus 14, so 14 to 17.
        return r.nextInt((max - min) + 1) + min;
    }
}
