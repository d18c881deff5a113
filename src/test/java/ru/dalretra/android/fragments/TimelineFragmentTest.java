/*
 * Robolectric tests of the timeline screen. Each test signs in first, because signIn fills mCash
 * and every row built by operation() points at that account. The test then imports rows straight
 * into the tables and starts the app. Checks run against the screen flattened to text by screen()
 * and against SQL read back through Taps. mMain is set only once the app has started, and the
 * list, screen and long-press helpers all read it.
 */
package ru.dalretra.android.fragments;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.ShellSteps;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.Taps;
import ru.dalretra.android.activities.EditActivity;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.ReminderMarker;
import ru.dalretra.android.tableobjects.Transaction;
import ru.dalretra.android.widget.IncomeOutcomeControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The timeline: days newest first, older days loaded on scrolling, planned rows, its cards; filters built, applied,
 * saved and reused.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineFragmentTest {
    /**
     * The running activity; null until RunApp.start() in a test, and the last filter test replaces
     * it with the activity ShellSteps.restore() returns.
     */
    private Activity mMain;
    /**
     * Id of the profile's account titled Cash, read by signIn(); operation() uses it for both
     * sides of every row, so it must be set before any row is imported.
     */
    private String mCash;

    @After
    public void tearDown() {
        // JUnit runs this after every test, including failed ones, so each test starts without the
        // previous one's leftovers.
        Taps.finish();
    }

    /**
     * Today shifted by offset days in ZenDate's pattern; negative offsets give past days, so
     * day(-3) is three days ago and day(0) is today.
     */
    private static String day(int offset) {
        return ZenDate.format("_yyyy_-_MM_-_dd_", ZenDate.getDayWithOffset(new Date(), offset));
    }

    /** An expense of the cash account as the sync stores it, daysAgo days back. */
    private void expense(int daysAgo, String sum, String comment) throws Exception {
        // created is lowered by daysAgo as well as the date, so older rows also sort earlier by
        // creation; day 44 gets the smallest value.
        ObjectTable.importRow(Transaction.class, operation(sum).put("date", day(-daysAgo)).put("comment", comment)
                .put("created", ZenDate.getUnixTimestamp() - daysAgo));
    }

    /**
     * Base row as sync stores it: a fresh random id so repeated imports never collide, income 0,
     * outcome sum, and cash with instrument 1 on both sides. Callers override keys with put, which
     * replaces the earlier value.
     */
    private JSONObject operation(String sum) throws Exception {
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("user", SignedIn.USER_ID)
                .put("changed", ZenDate.getUnixTimestamp()).put("income", 0).put("outcome", sum)
                .put("incomeAccount", mCash).put("outcomeAccount", mCash).put("incomeInstrument", 1).put("outcomeInstrument", 1);
    }

    private void signIn() throws Exception {
        // Must come first: the profile has to exist before its Cash account can be read.
        SignedIn.profile();
        mCash = Taps.value("SELECT id FROM account WHERE title = 'Cash'");
    }

    private RecyclerView list() {
        return (RecyclerView) mMain.findViewById(R.id.recycler_view);
    }

    /** The screen's texts, with the app's no-break spaces and minus signs as plain ones. */
    private String screen() {
        // Only these two characters are swapped, so expected strings can use plain spaces and
        // hyphens.
        return RunApp.describe(mMain).replace('\u00a0', ' ').replace('\u2212', '-');
    }

    /** Holds a finger on the toolbar's filter button until the saved filters show, then lifts it. */
    private void longPressFilter() {
        View item = mMain.findViewById(R.id.filter_item);
        // Both events share t as their down time, which ties them into one gesture.
        long t = SystemClock.uptimeMillis();
        item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The 300 ms between down and up lets the view's long-press timer fire before the finger
        // lifts.
        Taps.wait(300);
        // The up event's time is t + 300, matching the wait, so the gesture reads as held for 300
        // ms.
        item.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 5, 5, 0));
        // Gives the saved-filters list time to appear before the caller taps it.
        Taps.wait(300);
    }

    @Test
    public void showsDaysNewestFirstAndLoadsOlderOnesOnScrolling() throws Exception {
        signIn();
        // One expense for each of the last 45 days, i = 0 for today; this is more than the first
        // page loads.
        for (int i = 0; i < 45; i++) {
            expense(i, "10", "day " + i);
        }
        mMain = RunApp.start();
        // Today's row comes first with no category, the Cash account, its comment and −10 shown as
        // "-10 ₽".
        assertTrue(screen().contains("Today\n  ?\n  No category\n  Cash\n  day 0\n  -10 ₽"));
        // Item count before scrolling; the later check needs it to prove that older days were
        // appended.
        int loaded = list().getAdapter().getItemCount();

        for (int i = 0; i < 5; i++) {
            // Each jump to the current last item can trigger loading the next older page; settle()
            // lets that load finish before the next jump.
            list().scrollToPosition(list().getAdapter().getItemCount() - 1);
            Taps.settle();
        }
        assertTrue(list().getAdapter().getItemCount() > loaded);
        String screen = screen();
        // The oldest day, 44, lies below day 43, and today's row is no longer among the shown
        // views after scrolling down.
        assertTrue(screen, screen.indexOf("day 43") < screen.indexOf("day 44") && !screen.contains("day 0\n"));
    }

    @Test
    public void cardsActAsTheyShow() throws Exception {
        signIn();
        // A planned reminder marker for 40, three days back, linked to a fresh reminder id;
        // planned and in the past, it is the one overdue row.
        ObjectTable.importRow(new ObjectTable.Context(), ReminderMarker.class, operation("40").put("date", day(-3))
                .put("state", "planned").put("reminder", UUID.randomUUID().toString()).put("comment", "rent"), new ObjectTable.SaveEvent());
        mMain = RunApp.start();
        // The notifications card counts that one overdue marker.
        assertTrue(screen(), screen().contains("Notifications\n  Show overdue 1\n  Notifications\n  Accounts"));

        Taps.tap(mMain, "Show overdue 1");
        // Tapping the overdue link turns a filter on, and the list shows the marker's day.
        assertTrue(screen().contains("Filter is on\n  [button] Cancel\n  " + ZenDate.format("_d_ _Mi_", ZenDate.getDayWithOffset(new Date(), -3))));
        assertTrue(screen().contains("rent\n  -40 ₽"));
        // That filter is not saved: the saved-filters table stays empty.
        assertEquals("0", Taps.value("SELECT count(*) FROM transaction_filter"));
        // An overdue row's menu offers its own date.
        Taps.tap(mMain, "rent");
        // The dialog belongs to the overdue row; its action carries the marker's own date, not
        // today.
        Taps.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Add for " + ZenDate.format("_d_ _Mi_", ZenDate.getDayWithOffset(new Date(), -3)));
        Taps.wait(1000);
        // Adding it creates a transaction on the marker's date with its 40 outcome, linked back to
        // the marker, and the marker turns processed.
        assertEquals(Arrays.asList(day(-3), "40", "processed"), Arrays.asList(Taps.rows("SELECT t.date, t.outcome, m.state "
                + "FROM `transaction` t JOIN reminderMarker m ON t.reminderMarker = m.id").get(0)));
        // Clears the overdue filter before the next checks.
        Taps.tap(mMain, "Cancel");

        assertEquals(EditActivity.class, Taps.open(mMain, "Accounts").getClass());

        // The accounts card's close button drops its row; the next card takes over the day's header.
        int cards = Taps.rows("SELECT id FROM notification").size();
        // Only visible children are searched; the accounts card is the child with a close button
        // that also shows "Accounts".
        for (int i = 0; i < list().getChildCount(); i++) {
            View close = list().getChildAt(i).findViewById(R.id.close_button);
            if (close != null && Taps.find(list().getChildAt(i), "Accounts") != null) {
                close.performClick();
            }
        }
        Taps.settle();
        // Exactly one notification row is deleted.
        assertEquals(cards - 1, Taps.rows("SELECT id FROM notification").size());
        String screen = screen();
        // After the close, the screen moves straight from the header to the next card, and the
        // cards prompt is gone.
        assertTrue(screen, !screen.contains("Add your cards") && screen.contains("Notifications\n  Users"));
    }

    @Test
    public void filtersAreBuiltAppliedSavedAndReused() throws Exception {
        signIn();
        String card = SignedIn.account("Card", Account.TYPE_CCARD, "0");
        String food = Taps.tag("Food", false);
        // lunch: 100 from Cash today, tagged Food, the only row that matches all three filter
        // choices.
        ObjectTable.importRow(Transaction.class, operation("100").put("date", day(0)).put("tag", food).put("comment", "lunch"));
        // salary: income only, so the Expenses choice drops it.
        ObjectTable.importRow(Transaction.class, operation("0").put("income", "500").put("date", day(-1)).put("comment", "salary"));
        // taxi: an expense tagged Food but on the card account, so the Cash choice drops it.
        ObjectTable.importRow(Transaction.class, operation("30").put("date", day(0)).put("incomeAccount", card)
                .put("outcomeAccount", card).put("tag", food).put("comment", "taxi"));
        mMain = RunApp.start();
        Taps.tap(mMain, "Filter");
        View filter = mMain.findViewById(R.id.modal_frame);
        Taps.tap(filter, "Expenses");
        Taps.tap(filter, "Cash");
        Taps.tap(filter, "Food");
        Taps.tap(filter, "Apply");
        Taps.wait(1000);

        String screen = screen();
        assertTrue(screen, screen.contains("Filter is on") && screen.contains("lunch\n  -100 ₽\n  1 000 ₽")
                && !screen.contains("taxi") && !screen.contains("salary"));
        // The income/outcome control's first text shows the filtered outcome, which is lunch's 100
        // alone.
        assertEquals("100", ((IncomeOutcomeControl) mMain.findViewById(R.id.iocontrol)).firstText.replace('\u00a0', ' '));
        // The applied filter is saved as one row: type 0, the Cash id and the Food id.
        assertEquals("[0, " + mCash + ", " + food + "]", Arrays.toString(Taps.rows("SELECT type, accounts, tags FROM transaction_filter").get(0)));

        Taps.tap(mMain, "Cancel");
        // Cancel turns the filter off, so taxi shows again.
        assertTrue(screen().contains("taxi"));
        longPressFilter();
        // The saved filter is listed under its choices' titles joined by commas; reapplying it
        // hides taxi again.
        Taps.tap(mMain, "Food, Cash, Expenses");
        Taps.wait(1000);
        assertTrue(screen().contains("Filter is on") && !screen().contains("taxi"));
        // Reapplying a saved filter adds no second row.
        assertEquals("1", Taps.value("SELECT count(*) FROM transaction_filter"));

        longPressFilter();
        // The delete button on the saved-filters list removes the only saved filter.
        mMain.findViewById(R.id.delete_button).performClick();
        Taps.wait(1000);
        assertEquals("0", Taps.value("SELECT count(*) FROM transaction_filter"));

        // the app is killed in the background with the filter open: the filter, whose data is gone, closes
        Taps.tap(mMain, "Filter");
        // The filter is open when the app is restored; afterwards no fragment is left in the modal
        // frame.
        mMain = ShellSteps.restore(mMain);
        assertNull(((AppCompatActivity) mMain).getSupportFragmentManager().findFragmentById(R.id.modal_frame));
    }
}
