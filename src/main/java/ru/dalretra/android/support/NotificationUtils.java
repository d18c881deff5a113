/*
 * Posts tray reminders when the user has stopped recording transactions, and schedules the daily
 * timer that triggers the checks. check21hour2dayNotification runs at most once per hour, using
 * the shared static lasttime. It counts transactions for today and the three previous days, then
 * picks at most one reminder text. addTrayNotification posts that text through sendNotification,
 * which builds a notification opening MainActivity with the tag and text as extras.
 * scheduleNotifications replaces any timer with one whose first run is the next 21:00.
 */
package ru.dalretra.android.support;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.dalretra.android.R;
import ru.dalretra.android.TimerForNotifications;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.database.WorkWithDataBase;

public class NotificationUtils {
    public static final String TAG_2DAY = "TAG_2DAY";
    public static final String TAG_3DAY = "TAG_3DAY";
    public static final String TAG_NEWS = "TAG_NEWS";
    public static final String INTENT_MESSAGE_TAG_KEY = "msgTag";
    public static final String INTENT_MESSAGE_TEXT_KEY = "msg";
    private static final String CHANNEL_ID = "reminders";
    /**
     * Milliseconds of the last check that passed the hourly throttle; zero lets the first check in
     * a process run. It is touched only inside the synchronized check method.
     */
    private static long lasttime = 0;

    /**
     * Cancels every notification this app has posted, whatever its id.
     */
    public static void clear(Context context){
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancelAll();
    }

    public static void sendNotification(Context context, String msg, String msgTag) {
        // A null tag becomes "default", so the extras and the action below always carry a value.
        if (msgTag==null) msgTag = "default";

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(INTENT_MESSAGE_TAG_KEY, msgTag);
        intent.putExtra(INTENT_MESSAGE_TEXT_KEY, msg);
        // PendingIntent matching compares actions but not extras, so a per-tag action gives
        // reminders with different tags separate PendingIntents.
        intent.setAction("notification_"+msgTag);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Since API 26 a notification without a channel is dropped.
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel whose id already exists is allowed by the platform, so this runs
            // on every call without a check.
            mNotifyMgr.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(Build.VERSION.SDK_INT < 21 ? R.drawable.center_red : R.drawable.logo_5_0)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setAutoCancel(true)
                .setTicker(context.getResources().getString(R.string.app_name))
                .setWhen(0)
                .setContentText(msg);
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        builder.setContentIntent(contentIntent);
        // The id is random in 0..99999, so a new reminder normally gets its own tray entry rather
        // than replacing an earlier one.
        mNotifyMgr.notify((int) (Math.random() * 100000), builder.build());
    }

    public static void checkAllNotif(Context context) {
        check21hour2dayNotification(context);
    }

    /**
     * Synchronized so two callers cannot both pass the throttle against the same lasttime.
     */
    public synchronized static void check21hour2dayNotification(Context context){
        Date _now = new Date();
        long nowtime = _now.getTime();
        // One hour is 3,600,000 ms. lasttime is set before any database work, so a pass that later
        // fails still blocks the next hour.
        if (nowtime-lasttime>=1000*60*60) {
            lasttime = nowtime;
            // это условие запрета вывода более 1 сообщения в час
        } else return;

        SQLiteDatabase db = WorkWithDataBase.getDb();

        Date now = new Date();
        Calendar cl = GregorianCalendar.getInstance();
        Calendar nowCl = GregorianCalendar.getInstance();
        nowCl.setTime(now);
        cl.setTime(now);

        // Each step moves cl back one day, giving the same clock time one, two and three days ago;
        // the queries compare only the date part.
        cl.add(Calendar.DATE, -1);
        Date oneDayBeforeDate = cl.getTime();
        cl.add(Calendar.DATE, -1);
        Date twoDayBeforeDate = cl.getTime();
        cl.add(Calendar.DATE, -1);
        Date threeDayBeforeDate = cl.getTime();

        Cursor c = null;
        try {
            int todayTransactionCount, oneDayBeforeTransactionCount, twoDayBeforeTransactionCount, threeDayBeforeTransactionCount;
            // This string is concatenated straight into the SQL after IN, so it must already be a
            // complete SQL list expression.
            String accounts = Profile.getAccountsString();

            String[] args = {ZenDate.format(ZenDate.FORMAT_SQL, now)};
            // Only the row count is used: transactions with a null state on the given calendar day
            // that touch any profile account.
            c = db.rawQuery("SELECT id FROM `transaction` WHERE state IS NULL AND date(date) == date(?) AND (incomeAccount IN " + accounts + " OR outcomeAccount IN " + accounts + ")", args);
            todayTransactionCount = c.getCount();
            // Each cursor is closed before c is reassigned; the last one stays open and is closed
            // in the finally block.
            c.close();

            args[0]=ZenDate.format(ZenDate.FORMAT_SQL, oneDayBeforeDate);
            c = db.rawQuery("SELECT id FROM `transaction` WHERE state IS NULL AND date(date) == date(?) AND (incomeAccount IN " + accounts + " OR outcomeAccount IN " + accounts + ")", args);

            oneDayBeforeTransactionCount = c.getCount();
            c.close();

            args[0]=ZenDate.format(ZenDate.FORMAT_SQL, twoDayBeforeDate);
            c = db.rawQuery("SELECT id FROM `transaction` WHERE state IS NULL AND date(date) == date(?) AND (incomeAccount IN " + accounts + " OR outcomeAccount IN " + accounts + ")", args);

            twoDayBeforeTransactionCount = c.getCount();
            c.close();

            args[0]=ZenDate.format(ZenDate.FORMAT_SQL, threeDayBeforeDate);
            c = db.rawQuery("SELECT id FROM `transaction` WHERE state IS NULL AND date(date) == date(?) AND (incomeAccount IN " + accounts + " OR outcomeAccount IN " + accounts + ")", args);

            threeDayBeforeTransactionCount = c.getCount();

            // && binds tighter than ||. Counts of 0 today, 0 yesterday and 3 two days ago give the
            // two-day reminder. Counts of 0, 0, 0 and then 2 three days ago give the three-day
            // one. Any transaction today gives neither.
            if (todayTransactionCount == 0 && oneDayBeforeTransactionCount > 0 || todayTransactionCount + oneDayBeforeTransactionCount == 0 && twoDayBeforeTransactionCount>0) {
                addTrayNotification(context, context.getResources().getString(R.string.notif2day), TAG_2DAY);
            } else if (todayTransactionCount + oneDayBeforeTransactionCount + twoDayBeforeTransactionCount==0 && threeDayBeforeTransactionCount>0) {
                addTrayNotification(context, context.getResources().getString(R.string.notif3day), TAG_3DAY);
            }
        } catch (Exception e) {
            // Any failure, including a database error, is reported and swallowed, and no reminder
            // is posted in this pass.
            DalreTra.reportException(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private static void addTrayNotification(final Context context, String text, String tag) {
        sendNotification(context, text, tag);
        DalreTra.reportEvent("Notifications", "Показано " + tag, "");
    }

    private static void scheduleTimer(Context context) {
        TimerForNotifications.stopTimer(context);

        Date now = new Date();
        Calendar cl = GregorianCalendar.getInstance();
        Calendar nowCl = GregorianCalendar.getInstance();
        nowCl.setTime(now);
        cl.setTime(now);

        // Milliseconds are not cleared. At 22:15, today's 21:00 is already past, so the first run
        // moves to 21:00 tomorrow; at 09:00 it stays today.
        cl.set(Calendar.SECOND, 0);
        cl.set(Calendar.MINUTE, 0);
        cl.set(Calendar.HOUR_OF_DAY, 21);

        if (cl.before(nowCl)) {
            cl.add(Calendar.DATE, 1);
        }
        Date firstRun = cl.getTime();

        TimerForNotifications.startDailyTimer(context, firstRun);
    }

    public static void scheduleNotifications(Context context) {
        try {
            // Any exception from scheduling is caught and dropped, so callers get no sign that the
            // timer was not set.
            scheduleTimer(context);
        } catch (Exception e) {
        }
    }


}
