package ru.dalretra.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;

import com.helpshift.Core;
import com.helpshift.exceptions.InstallException;
import com.helpshift.support.Support;

import de.greenrobot.event.EventBus;
import ru.dalretra.android.activities.ZenActivity;
import ru.dalretra.android.controlaouth.DalreTraAPI;
import ru.dalretra.android.controlaouth.OAuthUtils;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.support.Profile;

/**
 * The process-wide access point: settings, event bus, threads, the current activity, PIN and
 * session end. Analytics and crash reporting have no service here and only log. It is not the
 * Application itself (DalreTraApplication is), because Context has an instance method
 * getMainThreadHandler() since API 28, which this class's static one could not hide.
 */
public class DalreTra {
    private static final String TAG = "DalreTra";
    private static final String PIN_KEY = "pin";
    private static final String PIN_USED_KEY = "pinUsed";
    private static final String FIRST_LAUNCH_TIME_KEY = "firstLaunchTime";
    private static final String LANGUAGE_KEY = "language";
    // The app's Helpshift account (help centre and support chat); placeholders of this build.
    private static final String HELPSHIFT_API_KEY = "00000000000000000000000000000000";
    private static final String HELPSHIFT_DOMAIN = "dalretra.helpshift.com";
    private static final String HELPSHIFT_APP_ID = "dalretra_platform_20170101000000000-000000000000000";

    private static Application sApplication;
    private static Handler sMainThreadHandler;
    private static HandlerThread sBackgroundThread;
    private static Handler sBackgroundHandler;
    private static ZenActivity sCurrentActivity;

    public static class Event {
        public int code;

        public Event() {
        }

        public Event(int code) {
            this.code = code;
        }

        public void postSticky() {
            getEventBus().postSticky(this);
        }
    }

    /**
     * Called by DalreTraApplication when the process starts; the database is open before any
     * activity, service or receiver runs.
     */
    static void onCreate(Application application) {
        sApplication = application;
        WorkWithDataBase.open();
        Core.init(Support.getInstance());
        try {
            Core.install(application, HELPSHIFT_API_KEY, HELPSHIFT_DOMAIN, HELPSHIFT_APP_ID);
        } catch (InstallException e) {
            reportException(e);
        }
    }

    public static Context getContext() {
        return sApplication;
    }

    public static SharedPreferences getSettings() {
        return PreferenceManager.getDefaultSharedPreferences(sApplication);
    }

    public static EventBus getEventBus() {
        return EventBus.getDefault();
    }

    public static synchronized Handler getMainThreadHandler() {
        if (sMainThreadHandler == null || sMainThreadHandler.getLooper() != Looper.getMainLooper())
            sMainThreadHandler = new Handler(Looper.getMainLooper());
        return sMainThreadHandler;
    }

    /**
     * Always posted, also when called on the main thread, so the runnable runs after the caller.
     */
    public static void runOnMainThread(Runnable runnable) {
        getMainThreadHandler().post(runnable);
    }

    /**
     * One background thread runs the tasks in the order they were posted. A thread that has quit
     * is replaced.
     */
    public static void runInBackground(Runnable runnable) {
        Handler handler;
        synchronized (DalreTra.class) {
            if (sBackgroundThread == null || !sBackgroundThread.isAlive()) {
                sBackgroundThread = new HandlerThread("DalreTraBackground", Process.THREAD_PRIORITY_BACKGROUND);
                sBackgroundThread.start();
                sBackgroundHandler = new Handler(sBackgroundThread.getLooper());
            }
            handler = sBackgroundHandler;
        }
        handler.post(runnable);
    }

    public static ZenActivity getCurrentActivity() {
        return sCurrentActivity;
    }

    public static void onActivityStart(ZenActivity activity) {
        sCurrentActivity = activity;
    }

    /**
     * Only the current activity clears the reference, so null means no activity is started.
     */
    public static void onActivityStop(ZenActivity activity) {
        if (sCurrentActivity == activity)
            sCurrentActivity = null;
    }

    /**
     * An empty string means no PIN is set.
     */
    public static String getPin() {
        return getSettings().getString(PIN_KEY, "");
    }

    public static void setPin(String pin) {
        if (pin == null)
            getSettings().edit().remove(PIN_KEY).apply();
        else
            getSettings().edit().putString(PIN_KEY, pin).apply();
    }

    public static boolean getPinUsed() {
        return getSettings().getBoolean(PIN_USED_KEY, false);
    }

    public static void setPinUsed(boolean used) {
        getSettings().edit().putBoolean(PIN_USED_KEY, used).apply();
    }

    /**
     * Ends the session: the server session, every table row and every setting (PIN included) are
     * dropped, then the profile is read again from the empty database. Only the interface
     * language and the server address are kept, since they belong to the device rather than to the account.
     */
    public static void logout() {
        OAuthUtils.setAccessToken(null);
        OAuthUtils.setUserLogin(null);
        OAuthUtils.setUserId(null);
        OAuthUtils.setLastServerTimestamp(0);
        OAuthUtils.resetLastClientTimestamp(0);
        OAuthUtils.setLastSynchronizationTimestamp(0);

        SQLiteDatabase db = WorkWithDataBase.getDb();
        ArrayList<String> tables = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null);
            while (c.moveToNext())
                tables.add(c.getString(0));
        } finally {
            if (c != null)
                c.close();
        }
        db.beginTransaction();
        try {
            for (String table : tables)
                db.execSQL("DELETE FROM `" + table + "`");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        SharedPreferences.Editor editor = getSettings().edit().clear();
        for (String key : new String[]{LANGUAGE_KEY, DalreTraAPI.SERVER_URL_KEY}) {
            String value = getSettings().getString(key, null);
            if (value != null)
                editor.putString(key, value);
        }
        editor.commit();

        Profile.reload();
    }

    public static String getVersionName() {
        try {
            return sApplication.getPackageManager().getPackageInfo(sApplication.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            reportException(e);
            return null;
        }
    }

    public static void setFirstLaunchTime() {
        getSettings().edit().putLong(FIRST_LAUNCH_TIME_KEY, System.currentTimeMillis()).apply();
    }

    public static void registerUserIdentifier() {
        Log.i(TAG, "user: " + Profile.getRoleId());
    }

    public static void startUxCamSessionIfNeeded() {
        Log.d(TAG, "ux session: not recorded");
    }

    public static void reportScreen(String screenName) {
        Log.d(TAG, "screen: " + screenName);
    }

    public static void reportEvent(String category, String action, String label) {
        Log.d(TAG, "event: " + category + " / " + action + " / " + label);
    }

    public static void reportException(Throwable ex) {
        Log.e(TAG, "exception", ex);
    }

    public static void uncaughtException(Exception ex) {
        Log.e(TAG, "uncaught exception", ex);
    }
}
