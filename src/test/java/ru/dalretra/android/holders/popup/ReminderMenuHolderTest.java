/*
 * Plans a monthly expense from the add form and drives its future rows through every item of the
 * row menu. After each step the tests check the reminder and marker tables, the transactions and
 * the Cash balance. planMonthly signs in, starts the app and saves a 300 monthly expense.
 * scrollToPlanned finds the nearest planned row on the timeline, and choose taps it and picks a
 * menu item. Every test ends with Taps.finish.
 */
package ru.dalretra.android.holders.popup;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.Taps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A monthly expense planned from the form, and its planned rows acted on from their menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderMenuHolderTest {
    /**
     * Taps.value returns the result as text, so balances are compared as strings such as "700".
     */
    private static final String CASH = "SELECT balance FROM `account` WHERE title = 'Cash'";

    /**
     * Set by planMonthly and read by every later helper, so planMonthly has to run first in each
     * test.
     */
    private Activity mMain;

    @After
    public void tearDown() {
        Taps.finish();
    }

    private void planMonthly(String sum) throws Exception {
        // The profile has to exist before the app starts, so the main screen opens signed in.
        SignedIn.profile();
        mMain = RunApp.start();
        Activity edit = Taps.open(mMain, "Add");
        Taps.type(edit, R.id.sum, sum);
        Taps.tap(edit, "Repeat");
        Taps.tap(edit, "Month");
        Taps.tap(edit, "Save");
        Taps.tap(edit, "Done");
    }

    /**
     * Scrolls the timeline to the nearest planned row: the last one (view types 10000-10005) above the "Planned"
     * separator (view type -100), where future operations stand too; returns it.
     */
    private View scrollToPlanned() {
        RecyclerView list = (RecyclerView) mMain.findViewById(R.id.recycler_view);
        int separator = 0;
        // Has no bound, so the timeline must hold the "Planned" separator row.
        while (list.getAdapter().getItemViewType(separator) != -100) {
            separator++;
        }
        int nearest = separator - 1;
        // Walks up from just above the separator; nearest ends at -1 when no planned row lies
        // above it.
        while (nearest >= 0 && (list.getAdapter().getItemViewType(nearest) < 10000 || list.getAdapter().getItemViewType(nearest) > 10005)) {
            nearest--;
        }
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(Math.max(nearest, 0), 0);
        Taps.settle();
        // Looks the holder up only after scrolling and settling, so the row is laid out and has a
        // holder.
        return nearest < 0 ? null : list.findViewHolderForAdapterPosition(nearest).itemView;
    }

    /** Taps the nearest planned row and the item of its menu; the item acts once the menu has closed. */
    private void choose(String item) {
        // Clears the started activities first, so a later Taps.open sees only what this menu item
        // starts.
        shadowOf(mMain).clearNextStartedActivities();
        scrollToPlanned().performClick();
        Taps.settle();
        Taps.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item);
        Taps.wait(1000);
    }

    /**
     * Joins each row's Arrays.toString form with nothing between them, as in "[300, null][300,
     * null]".
     */
    private static String rows(String sql) {
        StringBuilder out = new StringBuilder();
        for (String[] row : Taps.rows(sql)) {
            out.append(Arrays.toString(row));
        }
        return out.toString();
    }

    @Test
    public void plansAMonthlyExpenseWithItsMarkers() throws Exception {
        planMonthly("300");

        // One reminder: interval month, step 1, points 0, and a start equal to today, so the
        // comparison yields 1.
        assertEquals("[month, 1, 0, 1]", rows("SELECT interval, step, points, startDate = date('now') FROM reminder"));
        // 13 markers in all: 12 planned after today plus today's own, which the next query finds
        // processed and joined to the 300 transaction on the same date.
        assertEquals("13", Taps.value("SELECT count(*) FROM reminderMarker"));
        assertEquals("12", Taps.value("SELECT count(*) FROM reminderMarker WHERE state = 'planned' AND date > date('now')"));
        assertEquals("[300, processed]", rows("SELECT t.outcome, m.state FROM `transaction` t JOIN reminderMarker m "
                + "ON t.reminderMarker = m.id AND m.date = t.date"));
        // Cash shows 700 once today's 300 expense is booked.
        assertEquals("700", Taps.value(CASH));
        String header = ((TextView) scrollToPlanned().findViewById(R.id.header_label)).getText().toString();
        String screen = RunApp.describe(mMain);
        // The row's lines follow its date header, indented two spaces, and the "Planned" separator
        // is on screen too.
        assertTrue(screen, screen.contains(header + "\n  ?\n  No category\n  Cash") && screen.contains("Planned"));
    }

    @Test
    public void actsOnPlannedRowsFromTheirMenu() throws Exception {
        planMonthly("300");
        String markers = "SELECT state FROM reminderMarker WHERE date > date('now') ORDER BY date LIMIT 5";

        // Books the nearest planned repeat today, a second 300 expense. Its marker turns processed
        // and Cash falls from 700 to 400.
        choose("Add for today");
        assertEquals("Transaction added", ShadowToast.getTextOfLatestToast());
        assertEquals("[300, null][300, null]", rows("SELECT outcome, state FROM `transaction` WHERE date = date('now')"));
        assertEquals("[processed][planned][planned][planned][planned]", rows(markers));
        assertEquals("400", Taps.value(CASH));

        // Marking as done turns the next marker processed without a transaction, so the count
        // below stays at 2.
        choose("Mark as done");
        assertEquals("[processed][processed][planned][planned][planned]", rows(markers));
        choose("Delete this reminder");
        assertEquals("[processed][processed][deleted][planned][planned]", rows(markers));
        assertEquals("2", Taps.value("SELECT count(*) FROM `transaction`"));

        // Opens the form for the next repeat; saving 350 books it and takes Cash from 400 to 50.
        choose("Edit and add");
        Activity edit = Taps.open(mMain, null);
        Taps.type(edit, R.id.sum, "350");
        Taps.tap(edit, "Save");
        assertEquals("[processed][processed][deleted][processed][planned]", rows(markers));
        assertEquals("[350]", rows("SELECT t.outcome FROM `transaction` t JOIN reminderMarker m ON t.reminderMarker = m.id "
                + "AND t.date = m.date WHERE m.date > date('now')"));
        assertEquals("50", Taps.value(CASH));

        // Edits the whole chain, so every marker still planned takes the new sum of 320.
        choose("Edit all repeats");
        Activity chain = Taps.open(mMain, null);
        assertTrue(RunApp.describe(chain).contains("Repeat every"));
        Taps.type(chain, R.id.sum, "320");
        Taps.tap(chain, "Save");
        assertEquals("[320]", rows("SELECT DISTINCT outcome FROM reminderMarker WHERE state = 'planned'"));

        choose("Delete all repeats");
        // Deleting all repeats leaves no reminder and no markers, and records one reminder row in
        // the deletion table.
        assertEquals("0 0 1", Taps.value("SELECT count(*) FROM reminder") + " " + Taps.value("SELECT count(*) FROM reminderMarker")
                + " " + Taps.value("SELECT count(*) FROM deletion WHERE object = 'reminder'"));
        scrollToPlanned();
        assertTrue(RunApp.describe(mMain).contains("No planned transactions"));
    }
}
