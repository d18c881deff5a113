package ru.dalretra.android;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import ru.dalretra.android.activities.EnterActivity;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.controlaouth.DalreTraAPI;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.support.NotificationUtils;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.Transaction;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a user does on the main screen: start the app from its launcher screen, pick a section in the side menu, tap
 * a row of a list, type on the PIN pad.
 */
public class ShellSteps {

    /** The app's process starts afresh: its static state is that of a new process. */
    public static void newProcess() throws Exception {
        MainActivity.timeOfPause = 0;
        MainActivity.skipPIN = false;
        Field lastReminder = NotificationUtils.class.getDeclaredField("lasttime");
        lastReminder.setAccessible(true);
        lastReminder.setLong(null, 0);
        Field lastNewsCheck = DalreTraAPI.class.getDeclaredField("mCheckTime");
        lastNewsCheck.setAccessible(true);
        lastNewsCheck.setLong(null, 0);
    }

    /** The app's process is killed in the background; the system restores the activity and its screens in a new one. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T restore(T activity) throws Exception {
        Bundle state = new Bundle();
        new Instrumentation().callActivityOnSaveInstanceState(activity, state);
        newProcess();
        DalreTra.getEventBus().removeAllStickyEvents();
        T restored = (T) Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(state).get();
        Taps.settle();
        return restored;
    }

    /** The id of the signed-in profile's cash account. */
    public static String cash() {
        Profile.reload();
        for (Account account : Profile.getAccounts().values()) {
            if ("Cash".equals(account.title)) {
                return account.id;
            }
        }
        return null;
    }

    /** An expense from the account, recorded daysAgo days ago, as the server sends it. */
    public static String spend(String account, String sum, int daysAgo) throws Exception {
        String id = UUID.randomUUID().toString();
        long now = ZenDate.getUnixTimestamp();
        ObjectTable.importRow(Transaction.class, new JSONObject().put("id", id).put("user", SignedIn.USER_ID)
                .put("date", ZenDate.format(ZenDate.FORMAT_SQL, new Date((now - daysAgo * 86400L) * 1000)))
                .put("outcome", sum).put("outcomeAccount", account).put("outcomeInstrument", 1)
                .put("income", "0").put("incomeAccount", account).put("incomeInstrument", 1)
                .put("created", now).put("changed", now));
        return id;
    }

    /** How many rows the app's database answers the query with. */
    public static int count(String sql, String... args) {
        try (Cursor cursor = WorkWithDataBase.getDb().rawQuery(sql, args)) {
            return cursor.getCount();
        }
    }

    /** Lets the app's threads and the main thread work until the condition holds (10 s at most). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        boolean holds;
        while (!(holds = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            idle(50);
            Thread.sleep(20);
        }
        assertTrue(holds);
    }

    /** The dialog on screen. */
    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The dialog's message. */
    public static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Runs the main thread's work due in the next ms milliseconds and the background work it hands on. */
    public static void idle(long ms) {
        Taps.wait((int) ms);
    }

    /** The launcher screen hands on to the main screen, kept under its controller so the user can leave and return. */
    public static ActivityController<MainActivity> launch() {
        EnterActivity enter = Robolectric.buildActivity(EnterActivity.class).setup().get();
        Intent main = shadowOf(enter).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        idle(100);
        return controller;
    }

    /** Taps the side menu's section (menu index; the menu's first row is its header) and returns the screen shown. */
    public static Fragment open(MainActivity activity, int section) {
        ListView menu = activity.findViewById(R.id.menu_list_view);
        menu.performItemClick(menu.getAdapter().getView(section + 1, null, menu), section + 1, 0);
        idle(500);
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Row p of a list, as laid out on the screen. */
    public static View tapless(ListView list, int p) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list.getChildAt(p - list.getFirstVisiblePosition());
    }

    /** Taps row p of a list, as laid out on the screen. */
    public static View tap(ListView list, int p) {
        View row = tapless(list, p);
        list.performItemClick(row, p, 0);
        idle(500);
        return row;
    }

    /** The first shown view of the kind in the window, as the user sees it from the top. */
    public static <T extends View> T first(View view, Class<T> kind) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (kind.isInstance(view)) {
            return kind.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), kind);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types the digits on the PIN pad on screen and waits for the check (a shake takes 300 ms more). */
    public static void typePin(MainActivity activity, String digits) {
        View pad = activity.getSupportFragmentManager().findFragmentByTag("PinFragment").getView();
        for (char c : digits.toCharArray()) {
            pad.findViewWithTag(String.valueOf(c)).performClick();
        }
        idle(150);
    }

    /** The activities the screen started, in order (the runtime permission requests left out). */
    public static List<String> started(android.app.Activity activity) {
        List<String> names = new ArrayList<>();
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            if (i.getComponent() != null) {
                names.add(i.getComponent().getClassName());
            }
        }
        return names;
    }
}
