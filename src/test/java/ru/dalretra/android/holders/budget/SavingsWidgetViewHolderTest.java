/*
 * Tests the dashboard's savings card against a 50/20/30 budget whose savings share is 20. Both
 * tests build the same state through budgetAndBankAccounts, which saves the budget rule, imports
 * two accounts of one bank and records 1 000 of income today. The first test follows the card's
 * tap from the empty-accounts prompt, through the settings screen and back to a transfer
 * confirmation. The second test checks that stamping the last transfer as made today changes the
 * card's message. It then reads a day's sum from a hand-set monthly income through the holder's
 * calculator.
 */
package ru.dalretra.android.holders.budget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.activities.WidgetSettingsActivity;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.fragments.Operations;
import ru.dalretra.android.fragments.SavingsWidgetSettingsFragment;
import ru.dalretra.android.holders.Dashboard;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.Budget;
import ru.dalretra.android.tableobjects.Challenge;
import ru.dalretra.android.tableobjects.ObjectTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class SavingsWidgetViewHolderTest {

    /** A 50/20/30 budget and 1 000 of income today; two accounts of one bank connected through a plugin. */
    static MainActivity budgetAndBankAccounts() throws Exception {
        MainActivity main = Dashboard.open();
        Challenge challenge = new Challenge();
        challenge.id = "50/20/30";
        challenge.type = "50/20/30";
        challenge.user = Profile.getRoleId();
        challenge.active = true;
        // The savings share of 20 is what turns the income into suggestions: 1 000 × 20 / 100 =
        // 200.
        challenge.settings = "{\"fixed\":50,\"flexible\":30,\"savings\":20}";
        challenge.setInserted();
        challenge.saveNow();
        for (String title : new String[]{"Bank card", "Bank savings"})
            ObjectTable.importRow(Account.class, new JSONObject().put("id", title).put("title", title)
                    .put("type", Account.TYPE_CCARD).put("instrument", 1).put("user", SignedIn.USER_ID).put("balance", 500)
                    .put("startBalance", 500).put("inBalance", true).put("company", 4624).put("pluginConnection", "bank")
                    .put("changed", ZenDate.getUnixTimestamp()));
        Profile.reload();
        Dashboard.op(Dashboard.cash(), "1000", "0", new Date(), null);
        Dashboard.settle();
        return main;
    }

    @Test
    public void theSavingsCardSuggestsAFifthOfTodaysIncomeAndIsSetUpWithTwoAccountsOfOneBank() throws Exception {
        MainActivity main = budgetAndBankAccounts();
        View card = Dashboard.card(main, SavingsWidgetViewHolder.class).itemView;
        // The first button shows the full 200; the second shows 100, half of it.
        assertEquals("200 ₽", Dashboard.text(card, R.id.sum_1_button));
        assertEquals("100 ₽", Dashboard.text(card, R.id.sum_2_button));
        assertEquals("Income 1 000 ₽, saved 200 ₽ (20)", Dashboard.text(card, R.id.message));

        // no accounts chosen yet: the card offers its settings
        card.findViewById(R.id.sum_1_button).performClick();
        Dashboard.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dashboard.settle();
        Intent intent = Dashboard.started(main, WidgetSettingsActivity.class);
        assertEquals("WIDGET_TYPE_SAVINGS", intent.getStringExtra(WidgetSettingsActivity.EXTRA_WIDGET_TYPE));
        // Starts the very intent the card sent, so the settings screen opens with the widget type
        // the card chose.
        Activity settings = RunApp.start(intent);
        Dashboard.settle();
        ru.dalretra.android.widget.Spinner<?> outcome = (ru.dalretra.android.widget.Spinner<?>) settings.findViewById(R.id.outcome_account);
        // With nothing saved yet, the outcome and income spinners already hold the two bank
        // accounts, and saving keeps these choices.
        assertEquals("Bank card", outcome.getText().toString());
        assertEquals("Bank savings", ((ru.dalretra.android.widget.Spinner<?>) settings.findViewById(R.id.income_account)).getText().toString());
        shadowOf(settings).clickMenuItem(R.id.save_item);
        Dashboard.settle();
        assertTrue(settings.isFinishing());
        SavingsWidgetSettingsFragment.Settings saved = SavingsWidgetSettingsFragment.getSettings();
        assertEquals("Bank card", saved.outcomeAccountId);
        assertEquals("Bank savings", saved.incomeAccountId);

        // the card reloaded with the accounts: a tap asks to confirm the transfer between them
        card.findViewById(R.id.sum_1_button).performClick();
        Dashboard.settle();
        assertEquals("Transfer 200 ₽ from Bank card (500 ₽) to Bank savings (500 ₽)?",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().replaceAll("[\\u00a0\\u202f]", " "));
    }

    @Test
    public void todaysIncomeIsSuggestedUntilATransferIsMadeToday() throws Exception {
        MainActivity main = budgetAndBankAccounts();
        SavingsWidgetViewHolder holder = Dashboard.card(main, SavingsWidgetViewHolder.class);
        String[] lastTransfer = {"yesterday", "today"};
        String[] message = {"Income 1 000 ₽, saved 200 ₽ (20)", main.getString(R.string.widget_savings_make_transfer, "0")};
        for (int i = 0; i < 2; i++) {
            // The stamp is the day i - 1 from today plus one hour in milliseconds: the first pass
            // writes yesterday, the second today.
            DalreTra.getSettings().edit().putLong("LAST_SAVINGS_DATE_PREFERENCE",
                    ZenDate.getDayWithOffset(new Date(), i - 1).getTime() + 3600000).commit();
            // reloadData is called directly so the card reads the new stamp without rebuilding the
            // dashboard.
            holder.reloadData();
            Dashboard.settle();
            // The first argument names the failing pass, so an error tells which stamp broke.
            assertEquals(lastTransfer[i], message[i], Dashboard.text(holder.itemView, R.id.message));
        }

        // without income on the day, a month's budget income set by hand gives a fifth of it by day: 15 500 in
        // January 2025 (31 days) is 100 a day, seen on Wednesday the 15th with a transfer made today
        Budget budget = new Budget();
        budget.id = "00000000-0000-0000-0000-000000000000#2025-01-01"; // the month's total budget
        budget.date = new GregorianCalendar(2025, Calendar.JANUARY, 1).getTime();
        budget.total = true;
        // incomeLock marks the income as set by hand. 15 500 spread over 31 days is 500 a day, and
        // the savings share of 20 leaves 100.
        budget.income = new BigDecimal(15500);
        budget.incomeLock = true;
        budget.user = SignedIn.USER_ID;
        Operations.save(budget);
        Date wednesday = new GregorianCalendar(2025, Calendar.JANUARY, 15, 12, 0).getTime();
        // The calculator is an inner class, so it is built on this holder; it gets the day to
        // show, the budget settings from the database, the user's instrument and the current time.
        SavingsWidgetViewHolder.Data data = holder.new WidgetDataCalculator(wednesday,
                holder.getBudgetSettings(WorkWithDataBase.getDb()), Profile.getUser().getInstrument(), new Date()).calculateWidgetData();
        assertEquals(-2, data.days);
        // The sum is rounded half up to whole units before comparing, so the division over the
        // month's days can leave a fraction.
        assertEquals(100, data.sum.setScale(0, RoundingMode.HALF_UP).intValue());
    }
}
