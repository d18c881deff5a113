/*
 * Checks two behaviours through the app's own screens and database. A weekly repeat on a new
 * transaction is stored as a reminder row plus dated markers. Transfers into the debt account move
 * balances in both accounts' currencies. An undo takes back the sums that were stored rather than
 * the edited ones. Each test signs in a profile first, and tearDown calls Taps.finish after every
 * test.
 */
package ru.dalretra.android.tableobjects;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Date;
import java.util.TreeSet;
import java.util.UUID;

import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.Taps;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;

import static org.junit.Assert.assertEquals;

/**
 * The rules under planning and recording: weekly plans stored as days with their markers, balances in two
 * currencies and their undo.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    @After
    public void tearDown() {
        Taps.finish();
    }

    @Test
    public void aWeeklyPlanIsStoredAsDaysWithMarkersOnItsWeekdays() throws Exception {
        SignedIn.profile();
        Activity main = RunApp.start();
        Activity edit = Taps.open(main, "Add");
        Taps.type(edit, R.id.sum, "50");
        Taps.tap(edit, "Repeat");
        Taps.tap(edit, "Week");
        Taps.tap(edit, "Mo");
        Taps.tap(edit, "Fr");
        Taps.tap(edit, "Save");
        Taps.tap(edit, "Done");

        // The start day's weekday comes checked; Mo and Fr (0 and 4 from Monday) are added. All are kept as offsets
        // from the start day's weekday, the step as 7 days.
        long weekday = ZenDate.getDayOfWeek(new Date());
        TreeSet<Long> points = new TreeSet<>();
        for (long day : new long[]{weekday, 0, 4}) {
            // Each chosen weekday is stored as its distance in days from the start day's weekday.
            // For example, if today is Wednesday (2, counted from Monday = 0), Mo gives (0 - 2 +
            // 7) % 7 = 5, Fr gives (4 - 2 + 7) % 7 = 2, and today gives 0.
            points.add((day - weekday + 7) % 7);
        }
        String[] reminder = Taps.rows("SELECT interval, step, points FROM reminder").get(0);
        TreeSet<Long> stored = new TreeSet<>();
        // The points column holds a comma-separated list. Both sides are compared as sorted sets,
        // so the stored order does not matter.
        for (String point : reminder[2].split(",")) {
            stored.add(Long.valueOf(point));
        }
        assertEquals("day 7 " + points, reminder[0] + " " + reminder[1] + " " + stored);
        // SQLite's %w counts from Sunday = 0, so Monday is '1' and Friday is '5'. The start
        // weekday is shifted by one: a Monday-based 6 (Sunday) becomes (6 + 1) % 7 = 0.
        String days = "('1', '5', '" + (weekday + 1) % 7 + "')";
        assertEquals("0", Taps.value("SELECT count(*) FROM reminderMarker WHERE strftime('%w', date) NOT IN " + days));
        // Markers are generated no further than 366 days ahead of today.
        assertEquals("0", Taps.value("SELECT count(*) FROM reminderMarker WHERE date > date('now', '+366 days')"));
        // The start day itself has exactly one marker dated today, and it is already in the
        // processed state.
        assertEquals("1", Taps.value("SELECT count(*) FROM reminderMarker WHERE state = 'processed' AND date = date('now')"));
    }

    @Test
    public void balancesFollowBothCurrenciesAndAnEditUndoesTheStoredSums() throws Exception {
        SignedIn.profile();
        String dollars = UUID.randomUUID().toString();
        ObjectTable.importRow(Account.class, new JSONObject().put("id", dollars).put("title", "Dollars").put("type", "cash")
                .put("instrument", 2).put("user", SignedIn.USER_ID).put("balance", "100").put("startBalance", "100")
                .put("inBalance", true).put("changed", ZenDate.getUnixTimestamp()));
        Profile.reload();
        Transaction lend = new Transaction();
        lend.outcomeAccount = dollars;
        lend.incomeAccount = Profile.getDebtAccountId();
        lend.outcome = new BigDecimal("10");
        lend.income = new BigDecimal("10");
        lend.payee = "Ivan";
        lend.date = new Date();
        lend.saveNow();

        Account.updateBalance(lend, false, false);
        Taps.settle();
        // 10 leaving the dollar account shows up as 600 on the debt account, which is kept in the
        // other currency.
        assertEquals("90 600", balances(dollars));

        lend.outcome = new BigDecimal("20");
        lend.income = new BigDecimal("20");
        // Called with both flags true, this takes back the previously stored 10, not the edited
        // 20. That brings both balances back to 100 and 0; had it used 20, the dollars would read
        // 110.
        Account.updateBalance(lend, true, true);
        Taps.settle();
        assertEquals("100 0", balances(dollars));
        Account.updateBalance(lend, false, false);
        Taps.settle();
        assertEquals("80 1200", balances(dollars));
    }

    private static String balances(String account) {
        return Taps.value("SELECT balance FROM account WHERE id = ?", account) + " "
                + Taps.value("SELECT balance FROM account WHERE id = ?", Profile.getDebtAccountId());
    }
}
