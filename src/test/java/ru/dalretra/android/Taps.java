package ru.dalretra.android;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.Tag;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a user does on a screen (taps a visible text) and waits for (the app's background thread and the main
 * thread going quiet); rows read back from the app's database.
 */
public class Taps {

    /** Runs posted main-thread work and the tasks of the app's background thread until both are quiet. */
    public static void settle() {
        for (int i = 0; i < 6; i++) {
            CountDownLatch done = new CountDownLatch(1);
            DalreTra.runInBackground(done::countDown);
            try {
                if (!done.await(10, TimeUnit.SECONDS)) {
                    throw new IllegalStateException("background thread busy");
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Ends a test: its background work runs out, and the screens it started stop listening to the app's event bus
     * (nothing destroys them), so they don't answer the next test's events.
     */
    public static void finish() {
        settle();
        EventBus bus = DalreTra.getEventBus();
        bus.removeAllStickyEvents();
        try {
            Field field = EventBus.class.getDeclaredField("typesBySubscriber");
            field.setAccessible(true);
            for (Object subscriber : new ArrayList<>(((Map<?, ?>) field.get(bus)).keySet())) {
                if (!(subscriber instanceof Profile)) {
                    bus.unregister(subscriber);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the visible view showing the text (or its nearest clickable parent), then settles. */
    public static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    /** Taps the text inside the window of a view (a dialog's decor view); a list row is tapped as its list would. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no visible '" + text + "' in " + root);
        }
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the text (if any) and opens the activity the tap (or an earlier one) started. */
    public static Activity open(Activity activity, String text) {
        if (text != null) {
            tap(activity, text);
        }
        return RunApp.start(shadowOf(activity).getNextStartedActivity());
    }

    /** Types into the visible field of the id, or into the text field of the form line of that id. */
    public static void type(Activity activity, int id, String text) {
        View view = activity.findViewById(id);
        if (!(view instanceof EditText)) {
            view = view.findViewById(R.id.text_label);
        }
        ((EditText) view).setText(text);
    }

    /** Lets animations and delayed work of the main thread run for the time given. */
    public static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** A category as the sync stores it; income or expense. */
    public static String tag(String title, boolean income) throws Exception {
        String id = UUID.randomUUID().toString();
        ObjectTable.importRow(Tag.class, new JSONObject().put("id", id).put("title", title).put("showIncome", income)
                .put("showOutcome", !income).put("user", SignedIn.USER_ID).put("changed", ZenDate.getUnixTimestamp()));
        Profile.reload();
        return id;
    }

    /** The first column of the first row of a query. */
    public static String value(String sql, String... args) {
        List<String[]> rows = rows(sql, args);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    /** The rows of a query, each column as text. */
    public static List<String[]> rows(String sql, String... args) {
        List<String[]> rows = new ArrayList<>();
        try (Cursor c = WorkWithDataBase.getDb().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                String[] row = new String[c.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = c.getString(i);
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
