/*
 * Schedules and cancels the daily alarm that sends AlarmReceiver the notification-check action.
 * Both methods build the same broadcast PendingIntent, so a new start replaces the previous alarm
 * and stopTimer cancels exactly that one.
 */
package ru.dalretra.android;

import android.app.AlarmManager;
import android.content.Context;

import java.util.Date;

/**
 * The daily alarm that makes AlarmReceiver check whether the user recorded his spending.
 */
public class TimerForNotifications {
    public static void startDailyTimer(Context context, Date firstRun) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at firstRun and then about once a day; a firstRun already in
        // the past fires at once.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstRun.getTime(), AlarmManager.INTERVAL_DAY,
                AlarmReceiver.getPendingIntent(context, AlarmReceiver.ACTION_CHECK_NOTIFICATIONS));
    }

    public static void stopTimer(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(AlarmReceiver.getPendingIntent(context, AlarmReceiver.ACTION_CHECK_NOTIFICATIONS));
    }
}
