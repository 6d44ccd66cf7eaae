/*
 * Fires the daily alarm receiver once under each of three default locales. Each time, it checks
 * that the next alarm is an RTC_WAKEUP alarm for tomorrow, between 14:00 and 17:46, aimed back at
 * AlarmReceiver with the alarm action. It then collects the services the receiver started and
 * expects NewMapOrDbService then ConfigService, but only when today is that language's weekday.
 * The original default locale is restored even if an assertion fails.
 */
package com.beldario.appid903.notifications;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import com.beldario.appid903.services.ConfigService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    /**
     * The daily alarm sets the next one for tomorrow afternoon, and starts the map/database
     * check and the config refresh only on its language's weekday (en Monday, ru Tuesday, others
     * Wednesday).
     */
    @Test
    public void alarmReschedulesForTomorrowAndRefreshesOnTheLanguagesWeekday() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        Calendar tomorrow = Calendar.getInstance();
        // Only the day of the month is compared against this.
        tomorrow.add(Calendar.DATE, 1);
        String[] languages = {"en", "ru", "lv"};
        Locale locale = Locale.getDefault();
        try {
            for (int i = 0; i < languages.length; i++) {
                // The locale set here decides which weekday the receiver refreshes on.
                Locale.setDefault(new Locale(languages[i]));
                new AlarmReceiver().onReceive(app, new Intent(AlarmHelper.alarmAction));

                ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
                assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
                Calendar at = Calendar.getInstance();
                at.setTimeInMillis(alarm.triggerAtTime);
                // Minute of the day: 15:30 gives 15*60+30 = 930, and the allowed window is 840 to
                // 1066.
                int minute = at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE);
                assertEquals(tomorrow.get(Calendar.DATE), at.get(Calendar.DATE));
                assertTrue(minute + " min", 14 * 60 <= minute && minute <= 17 * 60 + 46);
                Intent fired = shadowOf(alarm.operation).getSavedIntent();
                assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
                assertEquals(AlarmHelper.alarmAction, fired.getAction());

                List<String> started = new ArrayList<>();
                // Started services are drained, so the next pass sees only what its own alarm
                // started.
                for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                    started.add(service.getComponent().getClassName());
                }
                // Calendar.MONDAY is 2, so en (i=0) expects day 2, ru day 3 and lv day 4. On any
                // other day the list must be empty.
                boolean weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY + i;
                assertEquals(languages[i], weekday ? Arrays.asList(NewMapOrDbService.class.getName(),
                        ConfigService.class.getName()) : Collections.emptyList(), started);
            }
        } finally {
            // The default locale is process-wide, and restoring it keeps later tests on the
            // original language.
            Locale.setDefault(locale);
        }
    }
}
