package ru.dalretra.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.activities.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/** What a user does on the screens of the money part: the drawer menu, started screens, menus, rows. */
class Screens {

    /** Lets the app's background thread and the main looper run until both are quiet. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            CountDownLatch done = new CountDownLatch(1);
            DalreTra.runInBackground(done::countDown);
            done.await(5, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The id of the signed-in profile's Cash account. */
    static String cash() {
        return ru.dalretra.android.support.Profile.getUserAccountsIdsList().stream()
                .filter(id -> "Cash".equals(ru.dalretra.android.support.Profile.getAccount(id).title)).findFirst().get();
    }

    /** The app from its launcher, on the main screen. */
    static MainActivity main() throws Exception {
        MainActivity activity = (MainActivity) RunApp.start();
        settle();
        return activity;
    }

    /** Taps the drawer row of the screen (its position in the drawer, the header row being 0). */
    static <T extends Fragment> T menu(MainActivity activity, int row, Class<T> screen) throws InterruptedException {
        ((ListView) activity.findViewById(R.id.menu_list_view)).performItemClick(null, row, 0);
        settle();
        return find(activity, screen);
    }

    static <T extends Fragment> T find(FragmentActivity activity, Class<T> screen) {
        return find(activity.getSupportFragmentManager().getFragments(), screen);
    }

    static <T extends Fragment> T find(Fragment parent, Class<T> screen) {
        return find(parent.getChildFragmentManager().getFragments(), screen);
    }

    /** The screen among the fragments or inside them. */
    private static <T extends Fragment> T find(java.util.List<Fragment> fragments, Class<T> screen) {
        for (Fragment fragment : fragments) {
            if (screen.isInstance(fragment))
                return screen.cast(fragment);
            T inside = fragment.getHost() != null ? find(fragment, screen) : null;
            if (inside != null)
                return inside;
        }
        return null;
    }

    /** The screen the activity started, opened as Android would open it. */
    @SuppressWarnings("unchecked")
    static <A extends Activity> A follow(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent.getComponent() == null) // a permission request
            intent = shadowOf(from).getNextStartedActivity();
        Activity next = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        settle();
        return (A) next;
    }

    static void tapMenu(Activity activity, int item) throws InterruptedException {
        shadowOf(activity).clickMenuItem(item);
        settle();
    }

    /** Taps the row of the list that shows the text. */
    static void tapRow(ListView list, String text) throws InterruptedException {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text + "\n")) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                settle();
                return;
            }
        throw new AssertionError("no row " + text + " in\n" + texts(list));
    }

    /** The visible texts under the view, one a line. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        texts(view, out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText().toString().replace('\u00a0', ' ')).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** Answers the latest question of the app (ok or cancel). */
    static void answer(boolean ok) throws InterruptedException {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        int button = ok ? android.content.DialogInterface.BUTTON_POSITIVE : android.content.DialogInterface.BUTTON_NEGATIVE;
        (dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(button)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(button)).performClick();
        settle();
    }

    /** Taps the control inside the list row that shows the text. */
    static void tapInRow(ListView list, String text, int control) throws InterruptedException {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).startsWith(text + "\n")) {
                list.getChildAt(i).findViewById(control).performClick();
                settle();
                return;
            }
        throw new AssertionError("no row " + text + " in\n" + texts(list));
    }

    /** An operation as the sync stores it: from one account to another (the same one for an expense or income). */
    static String operation(String from, int outcome, String to, int income, String payee) throws Exception {
        return operation(from, outcome, to, income, payee, null);
    }

    static String operation(String from, int outcome, String to, int income, String payee, String merchant) throws Exception {
        String id = java.util.UUID.randomUUID().toString();
        ru.dalretra.android.tableobjects.ObjectTable.importRow(ru.dalretra.android.tableobjects.Transaction.class,
                new org.json.JSONObject().put("id", id).put("user", ru.dalretra.android.SignedIn.USER_ID)
                        .put("date", ru.dalretra.android.support.ZenDate.format(ru.dalretra.android.support.ZenDate.FORMAT_SQL, new java.util.Date()))
                        .put("income", income).put("incomeAccount", to).put("incomeInstrument", 1)
                        .put("outcome", outcome).put("outcomeAccount", from).put("outcomeInstrument", 1)
                        .put("payee", payee).put("merchant", merchant).put("changed", ru.dalretra.android.support.ZenDate.getUnixTimestamp()));
        return id;
    }

    /** The rows of the query, columns joined by |, one row a line. */
    static String query(String sql, String... args) {
        try (android.database.Cursor c = ru.dalretra.android.database.WorkWithDataBase.getDb().rawQuery(sql, args)) {
            StringBuilder out = new StringBuilder();
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++)
                    out.append(i > 0 ? "|" : "").append(c.getString(i));
                out.append('\n');
            }
            return out.toString();
        }
    }

    /** The controls under the view that take a tap, in screen order. */
    static java.util.List<View> tappable(View view) {
        java.util.List<View> out = new java.util.ArrayList<>();
        if (view.hasOnClickListeners())
            out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(tappable(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** Types the text into the field of the screen. */
    static void type(Activity activity, int field, String text) {
        ((TextView) activity.findViewById(field)).setText(text);
    }
}
