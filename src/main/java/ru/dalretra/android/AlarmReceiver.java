package ru.dalretra.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import ru.dalretra.android.support.NotificationUtils;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.tableobjects.ReminderMarker;

/**
 * Receives the app's alarms: the daily refresh of the launcher badge (the planned operations of
 * the day) and the evening check for days without operations (TimerForNotifications).
 */
public class AlarmReceiver extends BroadcastReceiver {
    public static final String ACTION_UPDATE_BADGE = "ru.dalretra.android.action.UPDATE_BADGE";
    public static final String ACTION_CHECK_NOTIFICATIONS = "ru.dalretra.android.action.CHECK_NOTIFICATIONS";

    /**
     * Refreshes the badge now and at the start of every day. Registering again replaces the same
     * alarm.
     */
    public static void register(Context context) {
        Calendar nextDay = Calendar.getInstance();
        nextDay.set(Calendar.HOUR_OF_DAY, 0);
        nextDay.set(Calendar.MINUTE, 0);
        nextDay.set(Calendar.SECOND, 0);
        nextDay.set(Calendar.MILLISECOND, 0);
        nextDay.add(Calendar.DATE, 1);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC, nextDay.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                getPendingIntent(context, ACTION_UPDATE_BADGE));

        DalreTra.runInBackground(new Runnable() {
            @Override
            public void run() {
                ReminderMarker.updateBadgeCount();
            }
        });
    }

    static PendingIntent getPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, AlarmReceiver.class).setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_UPDATE_BADGE.equals(intent.getAction())) {
            ReminderMarker.updateBadgeCount();
        } else if (ACTION_CHECK_NOTIFICATIONS.equals(intent.getAction())) {
            // The alarm may start the process, so the profile may not be read yet.
            Profile.load();
            NotificationUtils.checkAllNotif(context);
        }
    }
}
